/*
 * Native hook that reports a verified Donate2 purchase to the engine.
 */
package com.norvavex.bronline.game.core.utils.payment

/**
 * Tells the game engine that a Donate2 purchase was verified.
 */
object Donate2BillingBridge {
    external fun deliverDonate2PurchaseSuccess(store: String)
}
