/*
 * Store-side contract of a purchase: launch it from an activity, reject it, and finish it once it
 * has been verified.
 */
package com.norvavex.bronline.game.core.utils.payment

import androidx.fragment.app.FragmentActivity
import com.norvavex.bronline.game.core.utils.payment.model.PurchaseStore
import com.norvavex.bronline.game.core.utils.payment.model.QueuedPurchase

/**
 * The store that a build sells through. It hands its receipts to the PurchaseQueue.
 */
interface PurchaseStoreGateway {
    val store: PurchaseStore

    /**
     * Not suspending; it takes the FragmentActivity to launch from.
     */
    fun launchPurchase(activity: FragmentActivity, purchase: QueuedPurchase): StorePurchaseLaunchResult

    suspend fun rejectPurchase(purchase: QueuedPurchase)

    suspend fun completeAfterVerification(purchase: QueuedPurchase): StorePurchaseCompletionResult
}
