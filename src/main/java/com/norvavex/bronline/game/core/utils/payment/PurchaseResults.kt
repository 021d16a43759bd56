/*
 * Sealed result types for starting a purchase, launching it in a store, finishing it after
 * verification and verifying it, so a when over them must handle every case.
 */
package com.norvavex.bronline.game.core.utils.payment

sealed interface PurchaseStartResult {
    data object Started : PurchaseStartResult
    data object StoreUnavailable : PurchaseStartResult
    data object PurchaseInProgress : PurchaseStartResult
    /**
     * Carries the exception that stopped the start.
     */
    data class Failed(val cause: Throwable) : PurchaseStartResult
}

sealed interface StorePurchaseLaunchResult {
    data object Started : StorePurchaseLaunchResult
    data object StoreUnavailable : StorePurchaseLaunchResult
    data class Failed(val cause: Throwable) : StorePurchaseLaunchResult
}

sealed interface StorePurchaseCompletionResult {
    data object Success : StorePurchaseCompletionResult
    data class Retryable(val error: String) : StorePurchaseCompletionResult
    data class Unresolved(val error: String) : StorePurchaseCompletionResult
}

/**
 * toVerificationResult yields only Success, Retryable or PermanentFailure, never Unresolved.
 */
sealed interface PurchaseVerificationResult {
    data object Success : PurchaseVerificationResult
    data class Retryable(val error: String) : PurchaseVerificationResult
    data class PermanentFailure(val error: String) : PurchaseVerificationResult
    data class Unresolved(val error: String) : PurchaseVerificationResult
}
