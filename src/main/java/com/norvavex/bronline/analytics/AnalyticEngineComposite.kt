/*
 * Fans a purchase report out to a list of analytics engines; the Adjust engine turns it into a
 * revenue event when a token resolves for the store purchase event.
 */
package com.norvavex.bronline.analytics

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

interface AnalyticEngine {
    fun reportPurchase(
        playerId: Int,
        serverId: Int,
        amount: String,
        currency: String,
        nickname: String,
        packName: String,
        bc: String
    )
}

/**
 * Hands each report to every engine it holds.
 */
class AnalyticEngineComposite(private val engines: List<AnalyticEngine>) {
    fun reportPurchase(
        playerId: Int,
        serverId: Int,
        amount: String,
        currency: String,
        nickname: String,
        packName: String,
        bc: String
    ) {
        // Engines run in list order, and one that throws stops the rest.
        engines.forEach { it.reportPurchase(playerId, serverId, amount, currency, nickname, packName, bc) }
    }
}

/**
 * Reports a purchase to Adjust as a DONATE_STORE event with its revenue. Nothing is sent when the
 * build has no token for the event.
 */
class AdjustAnalyticEngine : AnalyticEngine {
    override fun reportPurchase(
        playerId: Int,
        serverId: Int,
        amount: String,
        currency: String,
        nickname: String,
        packName: String,
        bc: String
    ) {
        val token = AdjustEventTokenResolver.resolve(AdjustEventType.DONATE_STORE.value) ?: return
        val event = AdjustEvent(token)
        event.setRevenue(amount.toDouble(), currency)
        Adjust.trackEvent(event)
    }
}
