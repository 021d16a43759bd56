// Stand-in for the Google Play store (billing is not rebuilt here): a launched purchase stays unpaid
// until a caller delivers its receipt with deliverReceipt.
package com.norvavex.bronline.game.core.utils.payment

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.norvavex.bronline.game.core.utils.payment.model.PurchaseStore
import com.norvavex.bronline.game.core.utils.payment.model.QueuedPurchase
import java.util.concurrent.CopyOnWriteArrayList

class GooglePlayStoreGateway(private val purchaseQueue: PurchaseQueue) : PurchaseStoreGateway {
    override val store = PurchaseStore.GOOGLE

    /** The tokens of the receipts that the store has delivered and not yet finished. */
    private val deliveredTokens = mutableSetOf<String>()

    /** The tokens of the purchases that were finished after verification. */
    val completedTokens = CopyOnWriteArrayList<String>()

    override fun launchPurchase(activity: FragmentActivity, purchase: QueuedPurchase): StorePurchaseLaunchResult {
        Log.i(TAG, "purchase flow for ${purchase.productId}, unpaid")
        // Always returns Started and never uses the activity, whereas Google Play Billing would
        // open its purchase sheet and could fail to launch.
        return StorePurchaseLaunchResult.Started
    }

    /**
     * The player paid: the receipt goes to the purchase that waits for it, or is parked.
     */
    suspend fun deliverReceipt(productId: String, purchaseToken: String, orderId: String) {
        synchronized(deliveredTokens) { deliveredTokens += purchaseToken }
        if (!purchaseQueue.acceptStoreReceipt(store, productId, purchaseToken, orderId)) {
            purchaseQueue.parkGoogleReceipt(productId, purchaseToken, orderId)
        }
    }

    override suspend fun rejectPurchase(purchase: QueuedPurchase) {
        Log.i(TAG, "rejected ${purchase.verificationToken}")
        synchronized(deliveredTokens) { deliveredTokens.remove(purchase.verificationToken) }
    }

    /**
     * No purchase is consumed in Play Billing. Success only means deliverReceipt got this token
     * and it has not since been rejected or completed.
     */
    override suspend fun completeAfterVerification(purchase: QueuedPurchase): StorePurchaseCompletionResult =
        synchronized(deliveredTokens) {
            if (deliveredTokens.remove(purchase.verificationToken)) {
                completedTokens += purchase.verificationToken!!
                StorePurchaseCompletionResult.Success
            } else {
                StorePurchaseCompletionResult.Unresolved("No Google receipt for ${purchase.verificationToken}")
            }
        }

    private companion object {
        const val TAG = "GooglePlayStore"
    }
}
