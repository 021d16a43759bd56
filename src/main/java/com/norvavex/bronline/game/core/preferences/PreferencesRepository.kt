/*
 * Remembers, per purchase token, whether its analytics report was sent, in the shared preferences
 * file.
 */
package com.norvavex.bronline.game.core.preferences

import android.content.Context
import javax.inject.Inject

class PreferencesRepository @Inject constructor(private val context: Context) {
    fun getInteger(key: String): Int = Preferences.getInteger(context, key, 0)

    fun isPurchaseTokenForAnalyticsSent(token: String): Boolean =
        Preferences.get(context).getBoolean(analyticsSentKey(token), false)

    fun markPurchaseTokenForAnalyticsSent(token: String) {
        // apply writes asynchronously, yet reads in this process see the value at once.
        Preferences.get(context).edit().putBoolean(analyticsSentKey(token), true).apply()
    }

    /**
     * Token abc gives the key purchase_analytics_sent_abc.
     */
    private fun analyticsSentKey(token: String) = "purchase_analytics_sent_$token"
}
