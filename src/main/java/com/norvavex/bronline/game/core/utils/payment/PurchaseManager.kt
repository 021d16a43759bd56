/*
 * Runs in-app purchases from launch through backend verification to store completion, keeping each
 * purchase as a persisted queue entry whose state decides the next step. Starting a purchase
 * reserves a queue entry, opens the store flow on the main dispatcher, and deletes the entry when
 * the launch does not start or throws. After start is called, each queue wake-up triggers a
 * processing pass; passes run one at a time under a mutex and move entries between verification,
 * retry, completion, rejection and unresolved states. Each pass ends by arming a timer for the
 * earliest stored retry time, and the timer triggers another pass. Verification failures are
 * collected into an observable set of purchase ids that callers clear by acknowledging them.
 */
package com.norvavex.bronline.game.core.utils.payment

import androidx.fragment.app.FragmentActivity
import com.norvavex.bronline.game.core.utils.DateFormatter
import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.norvavex.bronline.game.core.utils.crashlyticsRecordNewException
import com.norvavex.bronline.game.core.utils.payment.model.BillingApiVersion
import com.norvavex.bronline.game.core.utils.payment.model.PurchaseInternalId
import com.norvavex.bronline.game.core.utils.payment.model.PurchaseState
import com.norvavex.bronline.game.core.utils.payment.model.QueuedPurchase
import com.norvavex.bronline.launcher.di.IoDispatcher
import com.norvavex.bronline.launcher.di.MainDispatcher
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val BILLING_LOG_TYPE = "BILLING"
/**
 * Added to the current epoch seconds to set nextRetryAtEpochSeconds after a retryable
 * verification; scheduleNextRetry turns a 30 second gap into a 30000 ms delay.
 */
private const val VERIFICATION_RETRY_DELAY_SECONDS = 30L
private const val FINALIZATION_RETRY_DELAY_SECONDS = 30L
/**
 * Attempt count at which a retryable verification is published as a failure: a DONATE2 purchase on
 * its third retryable result, any other purchase on its second. The entry keeps retrying
 * afterwards.
 */
private const val DONATE2_MAX_VERIFICATION_ATTEMPTS = 3
private const val LEGACY_MAX_VERIFICATION_ATTEMPTS = 2

/**
 * Runs the shared purchase queue state machine.
 *
 * This manager prevents duplicate work, verifies persisted purchases and
 * schedules retryable backend calls.
 */
@Singleton
class PurchaseManager @Inject constructor(
    private val purchaseQueue: PurchaseQueue,
    private val purchaseVerifier: PurchaseVerifier,
    private val storeGatewayProvider: Provider<PurchaseStoreGateway>,
    @IoDispatcher ioDispatcher: CoroutineDispatcher,
    @MainDispatcher private val mainDispatcher: CoroutineDispatcher,
) {
    /**
     * Flipped once by start, so the wake-up collector is launched only one time.
     */
    private val started = AtomicBoolean(false)
    /**
     * Makes drainQueue passes from wake-ups and from the retry timer run one after another, never
     * interleaved.
     */
    private val processMutex = Mutex()
    /**
     * Records failures thrown inside coroutines launched in scope; with the SupervisorJob, one
     * failed child does not cancel the scope or its other children.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
        crashlyticsRecordNewException(
            "PurchaseManager: unexpected failure, $throwable",
            BILLING_LOG_TYPE
        )
    }
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher + exceptionHandler)
    /**
     * Timer coroutine for the next retry; it is read and replaced only inside drainQueue while
     * processMutex is held.
     */
    private var retryJob: Job? = null

    /**
     * Ids of purchases whose verification failed. An id stays until it is acknowledged or a later
     * successful verification removes it; the set keeps each id once.
     */
    private val mutableVerificationFailures =
        MutableStateFlow<Set<PurchaseInternalId>>(emptySet())
    val verificationFailures: StateFlow<Set<PurchaseInternalId>> =
        mutableVerificationFailures.asStateFlow()

    /**
     * Reserves a queue entry before the store UI opens. A gateway for a different store gives
     * StoreUnavailable, and a null from beginPurchase gives PurchaseInProgress. Only a Started
     * launch leaves the entry in the queue.
     */
    suspend fun startPurchase(
        activity: FragmentActivity,
        spec: PurchaseIntentSpec,
    ): PurchaseStartResult {
        val gateway = storeGatewayProvider.get()
        if (gateway.store != spec.store) return PurchaseStartResult.StoreUnavailable

        val queued = try {
            purchaseQueue.beginPurchase(spec)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return PurchaseStartResult.Failed(e)
        } ?: return PurchaseStartResult.PurchaseInProgress

        return try {
            // The launch runs on mainDispatcher. StoreUnavailable and Failed both delete the
            // entry, so no queue entry remains for a purchase flow that never opened.
            when (val result = withContext(mainDispatcher) { gateway.launchPurchase(activity, queued) }) {
                StorePurchaseLaunchResult.Started -> PurchaseStartResult.Started
                StorePurchaseLaunchResult.StoreUnavailable -> {
                    purchaseQueue.delete(queued)
                    PurchaseStartResult.StoreUnavailable
                }
                is StorePurchaseLaunchResult.Failed -> {
                    purchaseQueue.delete(queued)
                    PurchaseStartResult.Failed(result.cause)
                }
            }
        } catch (e: CancellationException) {
            // The queue entry is removed even though the caller was cancelled.
            withContext(NonCancellable) {
                // Runs under NonCancellable because a suspending delete in an already-cancelled
                // coroutine would throw at once. A delete failure is added as suppressed, so the
                // cancellation itself still propagates.
                try {
                    purchaseQueue.delete(queued)
                } catch (cleanupFailure: Exception) {
                    e.addSuppressed(cleanupFailure)
                }
            }
            throw e
        } catch (e: Exception) {
            // Any other launch exception also deletes the entry, then becomes a Failed result; a
            // delete failure is attached to it as suppressed.
            try {
                purchaseQueue.delete(queued)
            } catch (cleanupFailure: Exception) {
                e.addSuppressed(cleanupFailure)
            }
            PurchaseStartResult.Failed(e)
        }
    }

    /**
     * Does nothing after its first call. Each wake-up starts its own drainQueue coroutine, so the
     * collector keeps receiving while a pass waits for the mutex.
     */
    fun start() {
        if (!started.compareAndSet(false, true)) return

        scope.launch {
            purchaseQueue.wakeUps.collect { scope.launch { drainQueue() } }
        }
    }

    fun acknowledgeVerificationFailure(internalId: PurchaseInternalId) {
        // Removing an id that is not in the set leaves the set unchanged.
        mutableVerificationFailures.update { it - internalId }
    }

    fun resolveParkedGooglePurchases(
        packageCodeByProductId: Map<String, String>,
    ) {
        // Runs without waiting; an exception goes to exceptionHandler rather than to the caller.
        scope.launch {
            purchaseQueue.resolveParkedGoogleReceipts(packageCodeByProductId)
        }
    }

    private suspend fun drainQueue() {
        processMutex.withLock {
            // The pending timer is cancelled because this pass handles every entry that is already
            // due and arms a new timer when it ends.
            retryJob?.cancel()
            retryJob = null

            // This snapshot only feeds the log line below, which counts entries per store, billing
            // version and state; processing fetches entries one at a time.
            val actionablePurchases = purchaseQueue.getActionablePurchases(nowEpochSeconds())
            if (actionablePurchases.isNotEmpty()) {
                crashlyticsLog(
                    "PurchaseManager: actionable=${actionablePurchases.size}, " +
                        "stores=${actionablePurchases.groupingBy { it.store }.eachCount()}, " +
                        "billingVersions=${actionablePurchases.groupingBy { it.billingVersion }.eachCount()}, " +
                        "states=${actionablePurchases.groupingBy { it.state }.eachCount()}",
                    BILLING_LOG_TYPE
                )
            }

            while (true) {
                // Taken again on each iteration, so retry times written during a long pass are
                // based on the current time.
                val now = nowEpochSeconds()
                val queued = purchaseQueue.getNextActionable(now) ?: break
                // Entries that are already verified, or are waiting on a finalization retry, go
                // straight to store completion without being verified again.
                when (queued.state) {
                    PurchaseState.READY_TO_VERIFY,
                    PurchaseState.VERIFICATION_RETRY -> verify(queued, now)
                    PurchaseState.VERIFIED,
                    PurchaseState.FINALIZATION_RETRY -> completeAfterVerification(queued, now)
                    else -> Unit
                }
            }

            scheduleNextRetry()
        }
    }

    private suspend fun verify(queued: QueuedPurchase, now: Long) {
        when (val result = purchaseVerifier.verify(queued)) {
            PurchaseVerificationResult.Success -> {
                // Success removes any earlier published failure and resets the attempt count. If
                // VERIFIED is not persisted, the method returns without the DONATE2 delivery or
                // the store completion.
                clearFailure(queued.internalId)
                val persisted = purchaseQueue.updateProcessingState(
                    purchase = queued,
                    state = PurchaseState.VERIFIED,
                    verificationAttemptCount = 0
                )
                if (!persisted) {
                    crashlyticsRecordNewException(
                        "PurchaseManager: failed to persist VERIFIED, " +
                            "internalId=${queued.internalId.value}",
                        BILLING_LOG_TYPE
                    )
                    return
                }

                if (queued.billingVersion == BillingApiVersion.DONATE2) {
                    Donate2BillingBridge.deliverDonate2PurchaseSuccess(queued.store.apiName)
                }
                // The copy matches the persisted VERIFIED state, so the completion step writes
                // over that state instead of the stale one read at the start of the pass.
                completeAfterVerification(queued.copy(state = PurchaseState.VERIFIED), now)
            }

            is PurchaseVerificationResult.Retryable -> {
                logVerificationFailure(queued, result.error)
                // Example: a DONATE2 entry with 2 earlier attempts gets a retryable result. It is
                // stored with 3 attempts and a retry time of now + 30, and because 3 matches the
                // DONATE2 limit its id is published. The outcome of this persist call is not
                // checked.
                val attempts = queued.verificationAttemptCount + 1
                purchaseQueue.updateProcessingState(
                    purchase = queued,
                    state = PurchaseState.VERIFICATION_RETRY,
                    verificationAttemptCount = attempts,
                    nextRetryAtEpochSeconds = now + VERIFICATION_RETRY_DELAY_SECONDS,
                    lastError = result.error
                )
                // The equality check publishes the failure once, at the limit; later retryable
                // results on the same entry do not publish it again.
                if (attempts == (
                        if (queued.billingVersion == BillingApiVersion.DONATE2) {
                            DONATE2_MAX_VERIFICATION_ATTEMPTS
                        } else {
                            LEGACY_MAX_VERIFICATION_ATTEMPTS
                        }
                    )
                ) {
                    publishFailure(queued)
                }
            }

            is PurchaseVerificationResult.PermanentFailure -> {
                logVerificationFailure(queued, result.error)
                // A permanent failure gets no retry time. The store is asked to reject the
                // purchase only if REJECTED was persisted and the current gateway serves that
                // purchase's store. The failure is published in either case.
                val persisted = purchaseQueue.updateProcessingState(
                    purchase = queued,
                    state = PurchaseState.REJECTED,
                    nextRetryAtEpochSeconds = null,
                    lastError = result.error
                )
                if (persisted) {
                    val storeGateway = storeGatewayProvider.get()
                    if (storeGateway.store == queued.store) {
                        storeGateway.rejectPurchase(queued)
                    }
                }
                publishFailure(queued)
            }

            is PurchaseVerificationResult.Unresolved -> {
                logVerificationFailure(queued, result.error)
                // Unlike a permanent failure, an unresolved result publishes the failure only when
                // the UNRESOLVED state was persisted.
                val persisted = purchaseQueue.updateProcessingState(
                    purchase = queued,
                    state = PurchaseState.UNRESOLVED,
                    nextRetryAtEpochSeconds = null,
                    lastError = result.error
                )
                if (persisted) {
                    publishFailure(queued)
                }
            }
        }
    }

    private suspend fun completeAfterVerification(queued: QueuedPurchase, now: Long) {
        val storeGateway = storeGatewayProvider.get()
        // A gateway for a different store counts as retryable, so the entry waits
        // FINALIZATION_RETRY_DELAY_SECONDS and is tried again rather than dropped.
        val result = if (storeGateway.store == queued.store) {
            storeGateway.completeAfterVerification(queued)
        } else {
            StorePurchaseCompletionResult.Retryable(
                error = "Purchase store gateway is unavailable for ${queued.store.apiName}"
            )
        }
        when (result) {
            StorePurchaseCompletionResult.Success -> {
                // Success removes the entry, which ends its processing.
                purchaseQueue.delete(queued)
            }

            is StorePurchaseCompletionResult.Retryable -> {
                // Finalization attempts are counted, but unlike verification no limit is checked
                // here; the entry retries every 30 seconds for as long as the gateway reports a
                // retryable result.
                val attempts = queued.finalizationAttemptCount + 1
                purchaseQueue.updateProcessingState(
                    purchase = queued,
                    state = PurchaseState.FINALIZATION_RETRY,
                    finalizationAttemptCount = attempts,
                    nextRetryAtEpochSeconds = now + FINALIZATION_RETRY_DELAY_SECONDS,
                    lastError = result.error
                )
            }

            is StorePurchaseCompletionResult.Unresolved -> {
                val attempts = queued.finalizationAttemptCount + 1
                // An unresolved completion stores UNRESOLVED without a retry time argument and
                // records the store, the internal id and the store operation id so the case can be
                // traced.
                purchaseQueue.updateProcessingState(
                    purchase = queued,
                    state = PurchaseState.UNRESOLVED,
                    finalizationAttemptCount = attempts,
                    lastError = result.error
                )
                crashlyticsRecordNewException(
                    buildString {
                        append("PurchaseManager: store finalization unresolved, ")
                        append("store=")
                        append(queued.store.apiName)
                        append(", internalId=")
                        append(queued.internalId.value)
                        append(", purchaseId=")
                        append(queued.storeOperationId)
                        append(", error=")
                        append(result.error)
                    },
                    BILLING_LOG_TYPE
                )
            }
        }
    }

    private suspend fun scheduleNextRetry() {
        // With no stored retry time, no timer is armed; the next pass then comes only from a
        // wake-up.
        val nextRetryAt = purchaseQueue.getEarliestRetryAt() ?: return
        // A past retry time is clamped to 0, so the timer fires at once. Example: nextRetryAt =
        // 1000 and now = 970 give (1000 - 970) * 1000 = 30000 ms.
        val delayMillis = (nextRetryAt - nowEpochSeconds())
            .coerceAtLeast(0L) * 1000L
        // The pass runs apart from the timer, so the pass's own retryJob?.cancel() drops only
        // the timer.
        retryJob = scope.launch {
            delay(delayMillis)
            scope.launch { drainQueue() }
        }
    }

    private fun publishFailure(queued: QueuedPurchase) {
        mutableVerificationFailures.update {
            // Adding an id that is already present leaves the set unchanged, so collectors see no
            // new value.
            it + queued.internalId
        }
    }

    private fun clearFailure(internalId: PurchaseInternalId) {
        mutableVerificationFailures.update {
            it - internalId
        }
    }

    private fun logVerificationFailure(queued: QueuedPurchase, error: String) {
        crashlyticsRecordNewException(
            "PurchaseManager: backend verification failed, " +
                "internalId=${queued.internalId.value}, $error",
            BILLING_LOG_TYPE
        )
    }

    /**
     * Every retry time stored in the queue and compared by getActionablePurchases and
     * getNextActionable uses this seconds value.
     */
    private fun nowEpochSeconds(): Long = DateFormatter.unixEpochSeconds(System.currentTimeMillis())
}
