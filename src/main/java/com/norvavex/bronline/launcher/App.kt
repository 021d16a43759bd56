/*
 * Builds the app's objects at start-up in a fixed order: native game library, Firebase, network
 * endpoints, Helpshift, then the purchase chain of queue, verifier, Google Play gateway and
 * manager, which it starts last. Activities reach these through the public properties, which only
 * this class assigns.
 */
package com.norvavex.bronline.launcher

import android.app.Application
import com.google.firebase.FirebaseApp
import com.norvavex.bronline.R
import com.norvavex.bronline.analytics.AdjustAnalyticEngine
import com.norvavex.bronline.analytics.AnalyticEngineComposite
import com.norvavex.bronline.analytics.AnalyticsFirebaseIdsProvider
import com.norvavex.bronline.game.core.preferences.PreferencesRepository
import com.norvavex.bronline.game.core.utils.payment.GooglePlayStoreGateway
import com.norvavex.bronline.game.core.utils.payment.PurchaseManager
import com.norvavex.bronline.game.core.utils.payment.PurchaseQueue
import com.norvavex.bronline.game.core.utils.payment.PurchaseVerifier
import com.norvavex.bronline.launcher.di.HelpshiftConfig
import com.norvavex.bronline.launcher.di.HelpshiftManager
import com.norvavex.bronline.launcher.network.NetworkProvider
import kotlinx.coroutines.Dispatchers

/**
 * Creates the app's objects by hand and keeps them for the activities.
 */
class App : Application() {
    /**
     * lateinit with private set: reading any of them before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var helpshiftManager: HelpshiftManager
        private set
    lateinit var purchaseQueue: PurchaseQueue
        private set
    lateinit var storeGateway: GooglePlayStoreGateway
        private set
    lateinit var purchaseManager: PurchaseManager
        private set

    override fun onCreate() {
        super.onCreate()
        // The game engine's library goes first: HelpshiftManager calls into it when it is created.
        System.loadLibrary("game")
        // Initialized before Helpshift, whose Firebase ids provider is attached just below.
        FirebaseApp.initializeApp(this)
        // Endpoints come from string resources.
        NetworkProvider.configure(
            apiUrl = getString(R.string.api_url),
            apiBackupUrl = getString(R.string.api_backup_url),
            billingUrl = getString(R.string.billing_url),
            donate2Url = getString(R.string.donate2_url)
        )

        helpshiftManager = HelpshiftManager(
            this,
            HelpshiftConfig(
                enabled = resources.getBoolean(R.bool.helpshift_enabled),
                domain = getString(R.string.helpshift_domain),
                platformId = getString(R.string.helpshift_platform_id),
                enableLogging = resources.getBoolean(R.bool.helpshift_logging)
            )
        )
        // Attached after construction rather than passed in.
        helpshiftManager.analyticsFirebaseIdsProvider = AnalyticsFirebaseIdsProvider()

        // One queue is built and shared by the gateway and the manager.
        purchaseQueue = PurchaseQueue(this)
        // Purchase analytics go only to Adjust here.
        val purchaseVerifier = PurchaseVerifier(
            this,
            PreferencesRepository(this),
            AnalyticEngineComposite(listOf(AdjustAnalyticEngine()))
        )
        // Given the shared queue, so the receipts it gets land where the manager reads.
        storeGateway = GooglePlayStoreGateway(purchaseQueue)
        // The gateway is passed as a lambda reading storeGateway, so it is looked up at each call
        // rather than captured now.
        purchaseManager = PurchaseManager(
            purchaseQueue,
            purchaseVerifier,
            { storeGateway },
            Dispatchers.IO,
            Dispatchers.Main
        )
        // Called last, when every property it may use is assigned.
        purchaseManager.start()
    }
}
