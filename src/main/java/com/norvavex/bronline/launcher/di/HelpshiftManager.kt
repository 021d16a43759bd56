/*
 * Wraps the Helpshift support SDK for the launcher. The singleton installs the SDK during
 * construction when the config allows it, and after a successful install it calls into native
 * code. Each show entry point launches a coroutine on the activity's lifecycle scope. That
 * coroutine logs the player in, applies the stored UI language, builds custom metadata from
 * preferences and Firebase, and opens the requested Helpshift screen. Login results are cached by
 * account id and nickname across calls.
 */
package com.norvavex.bronline.launcher.di

import androidx.activity.ComponentActivity
import androidx.annotation.Keep
import androidx.lifecycle.lifecycleScope
import com.norvavex.bronline.analytics.AnalyticsFirebaseIdsProvider
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.preferences.Preferences
import com.norvavex.bronline.game.core.utils.crashlyticsRecordNewException
import com.norvavex.bronline.game.core.utils.getServerId
import com.norvavex.bronline.launcher.App
import com.helpshift.Helpshift
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.launch

@Singleton
class HelpshiftManager @Inject constructor(
    private val app: App,
    private val config: HelpshiftConfig
) {
    /**
     * Installing needs the feature flag plus a non-blank domain and platform id. If any is
     * missing, init skips both install and nativeInit, and isInitialized stays false.
     */
    private val canInstall: Boolean =
        config.enabled && config.domain.isNotBlank() && config.platformId.isNotBlank()

    var isInitialized = false
        private set

    init {
        if (canInstall) {
            install()
            // nativeInit runs only when Helpshift.install returned without throwing and set the
            // success flag.
            if (isInitialized) nativeInit()
        }
    }

    private var lastUsedId: String? = null
    private var lastUsedNick: String? = null

    @Inject
    lateinit var analyticsFirebaseIdsProvider: AnalyticsFirebaseIdsProvider

    private fun install() {
        val installConfig: Map<String, Any> = mutableMapOf(
            "enableLogging" to config.enableLogging,
        )
        try {
            Helpshift.install(app, config.platformId, config.domain, installConfig)
            isInitialized = true
        } catch (e: Exception) {
            // A failed install is only reported to Crashlytics, so the constructor still completes
            // with isInitialized left false.
            crashlyticsRecordNewException("Helpshift.install() $e")
        }
    }

    fun showSupport(activity: ComponentActivity, entryPoint: String) {
        activity.lifecycleScope.launch {
            // A failed login ends the coroutine before any Helpshift screen is shown.
            if (!login()) return@launch
            applyLanguage()
            val metadata = getMetadata(entryPoint)
            Helpshift.showConversation(activity, mapOf("customMetadata" to metadata))
        }
    }

    fun showFAQs(activity: ComponentActivity, entryPoint: String) {
        activity.lifecycleScope.launch {
            if (!login()) return@launch
            applyLanguage()
            val metadata = getMetadata(entryPoint)
            Helpshift.showFAQs(activity, mapOf("customMetadata" to metadata))
        }
    }

    fun showFAQSection(activity: ComponentActivity, sectionId: String, entryPoint: String) {
        activity.lifecycleScope.launch {
            if (!login()) return@launch
            applyLanguage()
            // An empty section id falls back to the full FAQ list instead of opening a section.
            if (sectionId.isEmpty()) {
                val metadata = getMetadata(entryPoint)
                Helpshift.showFAQs(activity, mapOf("customMetadata" to metadata))
            } else {
                val metadata = getMetadata(entryPoint)
                Helpshift.showFAQSection(activity, sectionId, mapOf("customMetadata" to metadata))
            }
        }
    }

    fun showFAQSingle(activity: ComponentActivity, faqId: String, entryPoint: String) {
        activity.lifecycleScope.launch {
            if (!login()) return@launch
            applyLanguage()
            if (faqId.isEmpty()) {
                val metadata = getMetadata(entryPoint)
                Helpshift.showFAQs(activity, mapOf("customMetadata" to metadata))
            } else {
                val metadata = getMetadata(entryPoint)
                Helpshift.showSingleFAQ(activity, faqId, mapOf("customMetadata" to metadata))
            }
        }
    }

    @Keep
    fun showSupport(entryPoint: String) {
        showSupport(JNIActivity.getContext(), entryPoint)
    }

    @Keep
    fun showFAQs(entryPoint: String) {
        showFAQs(JNIActivity.getContext(), entryPoint)
    }

    @Keep
    fun showFAQSection(sectionId: String, entryPoint: String) {
        showFAQSection(JNIActivity.getContext(), sectionId, entryPoint)
    }

    @Keep
    fun showFAQSingle(faqId: String, entryPoint: String) {
        showFAQSingle(JNIActivity.getContext(), faqId, entryPoint)
    }

    /**
     * Suspends while the Firebase installation id is fetched. firebase_id is added only when that
     * id is non-null, so the map holds four or five entries.
     */
    private suspend fun getMetadata(entryPoint: String): Map<String, Any> {
        val metaData = mutableMapOf<String, Any>()
        metaData["app_flavor"] = "site"
        // server_id и player_name
        metaData["player_name"] = getPlayerNick()
        metaData["server_id"] = getServerId(app)
        metaData["support_entry_point"] = entryPoint

        analyticsFirebaseIdsProvider.getInstallationIdAsync()?.let {
            metaData["firebase_id"] = it
        }
        return metaData
    }

    private fun getPlayerNick(): String =
        Preferences.getString(app, "players_nick", "Unknown Player")

    /**
     * With no stored account id, the default -1 turns into the string "-1".
     */
    private fun getPlayerId(): String =
        Preferences.getInteger(app, "USER_ACCOUNT_ID", -1).toString()

    private fun applyLanguage() {
        // The uiLanguage preference must be non-null, otherwise the !! throws. An empty value
        // leaves the Helpshift language unchanged.
        val lang = Preferences.getString(app, "uiLanguage")!!
        if (lang.isNotEmpty()) {
            Helpshift.setLanguage(lang)
        }
    }

    private fun login(): Boolean {
        val accountID = getPlayerId()
        val nickName = getPlayerNick()

        // Helpshift.login is called again only when the account id or nickname changed since the
        // last call; otherwise the earlier successful login is reused and true is returned.
        if (accountID == lastUsedId && nickName == lastUsedNick) return true

        lastUsedId = accountID
        lastUsedNick = nickName

        // On failure lastUsedId is cleared, so the next call misses the cache and retries
        // Helpshift.login even for the same player.
        return Helpshift.login(mapOf(
            "userId" to accountID,
            "userName" to nickName
        )).also { if (!it) lastUsedId = null }
    }

    /**
     * Implemented in native code and called from init only after a successful install.
     */
    private external fun nativeInit()
}
