/*
 * Looks up string resources through the injected context.
 */
package com.norvavex.bronline.game.core.resources

import android.content.Context
import javax.inject.Inject

class StringResource @Inject constructor(private val context: Context) {
    fun getString(id: Int): String = context.getString(id)
}
