/*
 * Converts milliseconds to whole epoch seconds.
 */
package com.norvavex.bronline.game.core.utils

object DateFormatter {
    /**
     * Truncates: 1999 ms give 1.
     */
    fun unixEpochSeconds(millis: Long): Long = millis / 1000L
}
