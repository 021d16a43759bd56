/*
 * Opens the single private app_preferences file and reads strings and ints from it with defaults.
 */
package com.norvavex.bronline.game.core.preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings and player data, all in one SharedPreferences file.
 */
object Preferences {
    private const val FILE_NAME = "app_preferences"

    fun get(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * The elvis keeps the result non-null even though the platform call is typed nullable.
     */
    fun getString(context: Context, key: String, default: String = ""): String =
        get(context).getString(key, default) ?: default

    fun getInteger(context: Context, key: String, default: Int): Int = get(context).getInt(key, default)
}
