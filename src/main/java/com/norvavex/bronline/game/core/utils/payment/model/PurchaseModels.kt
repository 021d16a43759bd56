/*
 * Types of a queued purchase: its id, store, billing API, processing state and the saved record
 * itself.
 */
package com.norvavex.bronline.game.core.utils.payment.model

data class PurchaseInternalId(val value: String)

/**
 * apiName is the store's lowercase name, such as google.
 */
enum class PurchaseStore(val apiName: String) {
    GOOGLE("google"),
    RUSTORE("rustore")
}

enum class BillingApiVersion(val value: String) {
    LEGACY("legacy"),
    DONATE2("donate2")
}

enum class PurchaseState {
    /** Launched in the store, no receipt yet. */
    AWAITING_STORE,
    /** A Google receipt that came with no waiting purchase; its packageCode is not known yet. */
    PARKED,
    /**
     * Set when a receipt reaches a waiting purchase or a parked one is resolved.
     */
    READY_TO_VERIFY,
    VERIFICATION_RETRY,
    VERIFIED,
    FINALIZATION_RETRY,
    /**
     * REJECTED and UNRESOLVED are not actionable, so the queue never offers them again.
     */
    REJECTED,
    UNRESOLVED
}

/**
 * One purchase of the persisted queue. Retry times are in epoch seconds.
 */
data class QueuedPurchase(
    val internalId: PurchaseInternalId,
    val store: PurchaseStore,
    val billingVersion: BillingApiVersion?,
    val state: PurchaseState,
    val productId: String,
    val packageCode: String?,
    val playerId: Int,
    val serverId: Int,
    val nickname: String,
    val bc: String,
    val priceMicros: Long?,
    val currency: String?,
    val verificationToken: String? = null,
    val storeOperationId: String? = null,
    val appmetricaDeviceId: String? = null,
    val verificationAttemptCount: Int = 0,
    val finalizationAttemptCount: Int = 0,
    val nextRetryAtEpochSeconds: Long? = null,
    val lastError: String? = null,
)
