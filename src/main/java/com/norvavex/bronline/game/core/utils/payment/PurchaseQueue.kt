/*
 * Stores every in-flight purchase as one JSON list in its own SharedPreferences file, apart from
 * app_preferences. Each public method loads the list and reads or changes it, saving changes back,
 * under one Mutex, so calls never interleave. beginPurchase queues a purchase as AWAITING_STORE,
 * acceptStoreReceipt makes it READY_TO_VERIFY, or parkGoogleReceipt parks a receipt until
 * resolveParkedGoogleReceipts supplies its packageCode; updateProcessingState records later steps
 * and delete removes it. A change that leaves work due now bumps a counter whose flow wakes
 * collectors.
 */
package com.norvavex.bronline.game.core.utils.payment

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.norvavex.bronline.game.core.utils.DateFormatter
import com.norvavex.bronline.game.core.utils.payment.model.BillingApiVersion
import com.norvavex.bronline.game.core.utils.payment.model.PurchaseInternalId
import com.norvavex.bronline.game.core.utils.payment.model.PurchaseState
import com.norvavex.bronline.game.core.utils.payment.model.PurchaseStore
import com.norvavex.bronline.game.core.utils.payment.model.QueuedPurchase
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * AWAITING_STORE, PARKED, REJECTED and UNRESOLVED are left out, so entries in those states are
 * never returned as actionable and never cause a wake-up.
 */
private val ACTIONABLE_STATES = setOf(
    PurchaseState.READY_TO_VERIFY,
    PurchaseState.VERIFICATION_RETRY,
    PurchaseState.VERIFIED,
    PurchaseState.FINALIZATION_RETRY
)
/**
 * Only entries in these states count toward getEarliestRetryAt.
 */
private val RETRY_STATES = setOf(PurchaseState.VERIFICATION_RETRY, PurchaseState.FINALIZATION_RETRY)

/**
 * The persisted purchases, kept as JSON in SharedPreferences so that they outlive the process.
 * Every read and write runs under one Mutex.
 */
@Singleton
class PurchaseQueue @Inject constructor(context: Context) {
    private val preferences = context.getSharedPreferences("purchase_queue", Context.MODE_PRIVATE)
    private val gson = Gson()
    // Keeps the list's element type at run time so Gson builds QueuedPurchase objects.
    private val entriesType = object : TypeToken<List<QueuedPurchase>>() {}.type
    private val mutex = Mutex()
    // Each qualifying edit adds one; StateFlow drops equal values, so a changing number is what
    // makes a new emission.
    private val changeCount = MutableStateFlow(0L)

    /**
     * Emits once on collection and again after every change that leaves actionable work.
     */
    val wakeUps: Flow<Unit> = changeCount.map { }

    /**
     * Queues a purchase that waits for the store. Returns null while another purchase waits.
     */
    suspend fun beginPurchase(spec: PurchaseIntentSpec): QueuedPurchase? = edit { entries ->
        if (entries.any { it.state == PurchaseState.AWAITING_STORE }) return@edit null
        // A new random UUID identifies the entry for delete and updateProcessingState. The list is
        // saved even when null is returned, unchanged.
        QueuedPurchase(
            internalId = PurchaseInternalId(UUID.randomUUID().toString()),
            store = spec.store,
            billingVersion = spec.billingVersion,
            state = PurchaseState.AWAITING_STORE,
            productId = spec.productId,
            packageCode = spec.packageCode,
            playerId = spec.playerId,
            serverId = spec.serverId,
            nickname = spec.nickname,
            bc = spec.bc,
            priceMicros = spec.priceMicros,
            currency = spec.currency
        ).also { entries += it }
    }

    /**
     * Called by the store gateway with a receipt: the purchase that waits for it becomes
     * READY_TO_VERIFY with the receipt's token. Returns false when no purchase of that store and
     * product waits.
     */
    suspend fun acceptStoreReceipt(
        store: PurchaseStore,
        productId: String,
        verificationToken: String,
        storeOperationId: String?,
    ): Boolean = edit { entries ->
        val index = entries.indexOfFirst {
            // beginPurchase allows only one AWAITING_STORE entry, so at most one entry matches.
            it.state == PurchaseState.AWAITING_STORE && it.store == store && it.productId == productId
        }
        if (index < 0) return@edit false
        // READY_TO_VERIFY with no retry time is actionable, so this edit wakes collectors.
        entries[index] = entries[index].copy(
            state = PurchaseState.READY_TO_VERIFY,
            verificationToken = verificationToken,
            storeOperationId = storeOperationId
        )
        true
    }

    /**
     * Called by the Google gateway with a receipt that no purchase waits for. It is kept until
     * resolveParkedGoogleReceipts knows its packageCode.
     */
    suspend fun parkGoogleReceipt(productId: String, verificationToken: String, storeOperationId: String?) {
        // The player fields are zero or empty and resolveParkedGoogleReceipts leaves them so;
        // PARKED is not actionable, so the receipt waits without a wake-up.
        edit { entries ->
            entries += QueuedPurchase(
                internalId = PurchaseInternalId(UUID.randomUUID().toString()),
                store = PurchaseStore.GOOGLE,
                billingVersion = null,
                state = PurchaseState.PARKED,
                productId = productId,
                packageCode = null,
                playerId = 0,
                serverId = 0,
                nickname = "",
                bc = "",
                priceMicros = null,
                currency = null,
                verificationToken = verificationToken,
                storeOperationId = storeOperationId
            )
        }
    }

    /**
     * Each parked receipt whose product has a packageCode becomes a DONATE2 purchase ready to verify.
     */
    suspend fun resolveParkedGoogleReceipts(packageCodeByProductId: Map<String, String>) {
        // For example, a map of gold_100 to P1 turns a parked gold_100 receipt into a DONATE2
        // purchase with packageCode P1; receipts of products not in the map stay parked.
        edit { entries ->
            entries.replaceAll { entry ->
                val packageCode = packageCodeByProductId[entry.productId]
                if (entry.state == PurchaseState.PARKED && packageCode != null) {
                    entry.copy(
                        state = PurchaseState.READY_TO_VERIFY,
                        billingVersion = BillingApiVersion.DONATE2,
                        packageCode = packageCode
                    )
                } else {
                    entry
                }
            }
        }
    }

    suspend fun delete(purchase: QueuedPurchase) {
        // Matching is by internalId, so an outdated copy of the purchase still removes the stored
        // entry; an unknown id removes nothing.
        edit { entries -> entries.removeAll { it.internalId == purchase.internalId } }
    }

    suspend fun getActionablePurchases(now: Long): List<QueuedPurchase> =
        read().filter { it.isActionable(now) }

    // Entries keep the order they were appended in, so this is the oldest actionable purchase.
    suspend fun getNextActionable(now: Long): QueuedPurchase? = read().firstOrNull { it.isActionable(now) }

    // Retry entries due at 100 and 40 give 40; null when none has a time.
    suspend fun getEarliestRetryAt(): Long? =
        read().filter { it.state in RETRY_STATES }.mapNotNull { it.nextRetryAtEpochSeconds }.minOrNull()

    /**
     * Stores the new state of the purchase. Omitted counts keep the stored ones; the retry time
     * and error default to the purchase's own. Returns false when the purchase is gone.
     */
    suspend fun updateProcessingState(
        purchase: QueuedPurchase,
        state: PurchaseState,
        verificationAttemptCount: Int? = null,
        finalizationAttemptCount: Int? = null,
        nextRetryAtEpochSeconds: Long? = purchase.nextRetryAtEpochSeconds,
        lastError: String? = purchase.lastError,
    ): Boolean = edit { entries ->
        val index = entries.indexOfFirst { it.internalId == purchase.internalId }
        if (index < 0) return@edit false
        // Counts fall back to the stored entry: stored verificationAttemptCount 2 with null passed
        // stays 2, with 3 passed becomes 3.
        val stored = entries[index]
        // The retry time and error defaults come from the purchase argument, not the stored entry,
        // so passing null is how to clear them.
        entries[index] = stored.copy(
            state = state,
            verificationAttemptCount = verificationAttemptCount ?: stored.verificationAttemptCount,
            finalizationAttemptCount = finalizationAttemptCount ?: stored.finalizationAttemptCount,
            nextRetryAtEpochSeconds = nextRetryAtEpochSeconds,
            lastError = lastError
        )
        true
    }

    // With nextRetryAtEpochSeconds 120, the entry is actionable at now 120 and not at now 119.
    private fun QueuedPurchase.isActionable(now: Long): Boolean =
        state in ACTIONABLE_STATES && (nextRetryAtEpochSeconds == null || nextRetryAtEpochSeconds <= now)

    // Taking the lock keeps a read from running between another call's load and save.
    private suspend fun read(): List<QueuedPurchase> = mutex.withLock { load() }

    private fun load(): List<QueuedPurchase> =
        preferences.getString(ENTRIES_KEY, null)?.let { gson.fromJson<List<QueuedPurchase>>(it, entriesType) } ?: emptyList()

    /**
     * Runs the change on the stored entries and saves them. A wake-up follows when some entry is
     * actionable now.
     */
    private suspend fun <T> edit(change: (MutableList<QueuedPurchase>) -> T): T = mutex.withLock {
        // Nothing is cached; every edit starts from the saved JSON.
        val entries = load().toMutableList()
        val result = change(entries)
        // commit writes to disk before the lock is released, so the next load sees the change.
        preferences.edit().putString(ENTRIES_KEY, gson.toJson(entries)).commit()
        val now = DateFormatter.unixEpochSeconds(System.currentTimeMillis())
        // Entries whose retry time is still ahead give no wake-up here; their time is exposed
        // through getEarliestRetryAt.
        if (entries.any { it.isActionable(now) }) changeCount.update { it + 1 }
        result
    }

    private companion object {
        const val ENTRIES_KEY = "entries"
    }
}
