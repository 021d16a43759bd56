// Stand-in for the Adjust SDK (not served): keeps and logs the events it is asked to track.
package com.adjust.sdk

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class AdjustEvent(val eventToken: String) {
    var revenue: Double? = null
        private set
    var currency: String? = null
        private set

    fun setRevenue(revenue: Double, currency: String) {
        this.revenue = revenue
        this.currency = currency
    }
}

object Adjust {
    /**
     * The real SDK sends events to Adjust's servers. Here nothing clears this list, so it keeps
     * growing.
     */
    val trackedEvents = CopyOnWriteArrayList<AdjustEvent>()

    fun trackEvent(event: AdjustEvent) {
        Log.i("Adjust", "event ${event.eventToken}, revenue ${event.revenue} ${event.currency}")
        trackedEvents += event
    }
}
