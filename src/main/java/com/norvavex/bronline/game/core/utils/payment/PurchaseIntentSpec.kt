package com.norvavex.bronline.game.core.utils.payment

import com.norvavex.bronline.game.core.utils.payment.model.BillingApiVersion
import com.norvavex.bronline.game.core.utils.payment.model.PurchaseStore

/**
 * What a purchase is queued from when the player buys a product.
 */
data class PurchaseIntentSpec(
    val store: PurchaseStore,
    val billingVersion: BillingApiVersion,
    val productId: String,
    val packageCode: String?,
    val playerId: Int,
    val serverId: Int,
    val nickname: String,
    val bc: String,
    val priceMicros: Long?,
    val currency: String?,
)
