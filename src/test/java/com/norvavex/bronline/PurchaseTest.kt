package com.norvavex.bronline

import androidx.lifecycle.lifecycleScope
import com.adjust.sdk.Adjust
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.norvavex.bronline.engine.GameEngine
import com.norvavex.bronline.game.core.utils.payment.PurchaseIntentSpec
import com.norvavex.bronline.game.core.utils.payment.PurchaseStartResult
import com.norvavex.bronline.game.core.utils.payment.model.BillingApiVersion
import com.norvavex.bronline.game.core.utils.payment.model.PurchaseState
import com.norvavex.bronline.game.core.utils.payment.model.PurchaseStore
import com.norvavex.bronline.launcher.network.NetworkProvider
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Purchases through App's PurchaseManager, its queue and the Google store stand-in. */
class PurchaseTest : AppTestBase() {
    private val backend = MockWebServer()
    private val activity by lazy { startActivity() }
    private val queue get() = app.purchaseQueue
    private val manager get() = app.purchaseManager

    @Before
    fun startBackend() {
        val url = backend.url("/").toString()
        NetworkProvider.configure(url, "", url, url)
    }

    @After
    fun stopBackend() = backend.shutdown()

    private fun spec(
        billingVersion: BillingApiVersion = BillingApiVersion.DONATE2,
        packageCode: String? = "pack_1",
        store: PurchaseStore = PurchaseStore.GOOGLE,
    ) = PurchaseIntentSpec(store, billingVersion, "gems_100", packageCode, 7, 3, "Nick", "bc1", 990_000L, "USD")

    private fun start(spec: PurchaseIntentSpec): PurchaseStartResult {
        var result: PurchaseStartResult? = null
        // startPurchase is a suspend call that needs the activity, so it runs in the activity's
        // lifecycleScope while the test polls for its result.
        activity.lifecycleScope.launch { result = manager.startPurchase(activity, spec) }
        waitUntil { result != null }
        return result!!
    }

    /** Starts the purchase and pays it in the store. */
    private fun buy(spec: PurchaseIntentSpec, token: String) {
        assertEquals(PurchaseStartResult.Started, start(spec))
        // The order id is derived from the token, for example token_d2 gives order_d2.
        runBlocking { app.storeGateway.deliverReceipt(spec.productId, token, "order_$token") }
    }

    /**
     * Long.MAX_VALUE as the bound also returns entries whose retry is scheduled in the future, as
     * the retry tests rely on.
     */
    private fun actionable() = runBlocking { queue.getActionablePurchases(Long.MAX_VALUE) }

    @Test
    fun startKeepsTheEntryOnlyWhenTheStoreStarted() {
        assertEquals(PurchaseStartResult.Started, start(spec()))
        // A second start of the same spec while the first is still open is refused.
        assertEquals(PurchaseStartResult.PurchaseInProgress, start(spec()))
        // A RuStore start gives StoreUnavailable in this setup.
        assertEquals(PurchaseStartResult.StoreUnavailable, start(spec(store = PurchaseStore.RUSTORE)))
    }

    @Test
    fun paidDonate2PurchaseIsVerifiedFinalizedAndDeliveredToTheEngine() {
        // A default MockResponse is an empty 200, which counts as a successful Donate2
        // verification.
        backend.enqueue(MockResponse())
        buy(spec(), "token_d2")
        waitUntil { "token_d2" in app.storeGateway.completedTokens }

        val request = backend.takeRequest()
        assertEquals("/donate2/google/verify", request.path)
        // The Donate2 body carries packageCode, productId and purchaseToken, in that order.
        assertTrue(request.body.readUtf8().contains("\"packageCode\":\"pack_1\",\"productId\":\"gems_100\",\"purchaseToken\":\"token_d2\""))
        assertTrue(GameEngine.received().contains("donate2PurchaseSuccess 0 google"))
        // Once finished, nothing is left actionable, so the same spec can start again.
        assertTrue(actionable().isEmpty())
        assertEquals(PurchaseStartResult.Started, start(spec()))
    }

    @Test
    fun serverErrorIsRetriedAndPublishedAtTheLimit() {
        // One 503 per verification attempt. A 5xx keeps the purchase queued for retry instead of
        // rejecting it.
        repeat(2) { backend.enqueue(MockResponse().setResponseCode(503)) }
        buy(spec(BillingApiVersion.LEGACY, null), "token_retry")
        waitUntil { actionable().singleOrNull()?.state == PurchaseState.VERIFICATION_RETRY }
        val retry = actionable().single()
        // The retry is over 20 s ahead, so no retry pass runs until the test moves the due time
        // below.
        assertTrue(retry.nextRetryAtEpochSeconds!! > System.currentTimeMillis() / 1000 + 20)
        // A first failure is not yet published to the manager.
        assertTrue(manager.verificationFailures.value.isEmpty())

        // The retry comes due now instead of in 30 s; the second failure is the legacy limit.
        runBlocking { queue.updateProcessingState(retry, retry.state, nextRetryAtEpochSeconds = 0) }
        waitUntil { manager.verificationFailures.value.isNotEmpty() }
        assertEquals(setOf(retry.internalId), manager.verificationFailures.value)
        // At the limit the entry stays in the queue with both attempts counted.
        assertEquals(2, actionable().single().verificationAttemptCount)

        // Acknowledging only clears the published id; the queue entry remains, so the test deletes
        // it itself.
        manager.acknowledgeVerificationFailure(retry.internalId)
        assertTrue(manager.verificationFailures.value.isEmpty())
        runBlocking { queue.delete(retry) }
    }

    @Test
    fun retryTimerVerifiesTheRetryWhenItComesDue() {
        // The first verification gets the 503. The two empty 200s then serve the waking purchase
        // and the retried one, in whichever order they are sent.
        backend.enqueue(MockResponse().setResponseCode(503))
        repeat(2) { backend.enqueue(MockResponse()) }
        buy(spec(BillingApiVersion.LEGACY, null), "token_timer")
        waitUntil { actionable().singleOrNull()?.state == PurchaseState.VERIFICATION_RETRY }

        // The retry comes due in 2 s; the pass that another purchase wakes sets the timer for it.
        val retry = actionable().single()
        runBlocking { queue.updateProcessingState(retry, retry.state, nextRetryAtEpochSeconds = System.currentTimeMillis() / 1000 + 2) }
        buy(spec(), "token_wake")
        waitUntil { "token_timer" in app.storeGateway.completedTokens }
    }

    @Test
    fun clientErrorRejectsAndMissingDataIsUnresolved() {
        // A 400 rejects the purchase at once: it leaves the queue, is published as a failure and
        // is never completed in the store.
        backend.enqueue(MockResponse().setResponseCode(400).setBody("bad purchase"))
        buy(spec(BillingApiVersion.LEGACY, null), "token_bad")
        waitUntil { manager.verificationFailures.value.size == 1 }
        assertEquals("/billing/google", backend.takeRequest().path)
        assertTrue(actionable().isEmpty())
        assertTrue("token_bad" !in app.storeGateway.completedTokens)

        // A Donate2 spec without a packageCode fails before any request is sent. The request count
        // stays at the one legacy call, and Crashlytics records the missing code.
        buy(spec(packageCode = null), "token_no_package")
        waitUntil { manager.verificationFailures.value.size == 2 }
        assertEquals(1, backend.requestCount)
        assertTrue(FirebaseCrashlytics.getInstance().exceptions.any { "Missing Donate2 packageCode" in it.message!! })
    }

    @Test
    fun legacyGooglePurchaseReportsAnalyticsOncePerToken() {
        repeat(2) { backend.enqueue(MockResponse()) }
        // The same donate event token that AppJobsTest resolves. Counts are taken relative to
        // events left by earlier tests.
        val siteDonateToken = "zebt7q"
        val reportedBefore = Adjust.trackedEvents.count { it.eventToken == siteDonateToken }
        buy(spec(BillingApiVersion.LEGACY, null), "token_legacy")
        waitUntil { "token_legacy" in app.storeGateway.completedTokens }
        assertTrue(backend.takeRequest().body.readUtf8().contains("\"price\":\"0.99\",\"currency\":\"USD\",\"playerID\":7"))
        val reported = Adjust.trackedEvents.filter { it.eventToken == siteDonateToken }
        assertEquals(reportedBefore + 1, reported.size)
        assertEquals(0.99 to "USD", reported.last().revenue to reported.last().currency)

        // The same token again is verified and completed a second time, but the analytics event is
        // not sent again.
        buy(spec(BillingApiVersion.LEGACY, null), "token_legacy")
        waitUntil { app.storeGateway.completedTokens.count { it == "token_legacy" } == 2 }
        assertEquals(reportedBefore + 1, Adjust.trackedEvents.count { it.eventToken == siteDonateToken })
    }

    @Test
    fun parkedGoogleReceiptIsVerifiedOnceItsPackageIsKnown() {
        backend.enqueue(MockResponse())
        // No purchase waits for gems_500, so the receipt is parked rather than queued. Nothing is
        // actionable yet and no request is sent.
        runBlocking { app.storeGateway.deliverReceipt("gems_500", "token_parked", "order_parked") }
        assertTrue(actionable().isEmpty())

        // Mapping the product to pack_5 lets the parked receipt be verified with that package
        // code.
        manager.resolveParkedGooglePurchases(mapOf("gems_500" to "pack_5"))
        waitUntil { "token_parked" in app.storeGateway.completedTokens }
        assertTrue(backend.takeRequest().body.readUtf8().contains("\"packageCode\":\"pack_5\""))
    }
}
