/*
 * Shows an error message as a long Android toast using the injected context.
 */
package com.norvavex.bronline.game.common

import android.content.Context
import android.widget.Toast
import javax.inject.Inject

class LocalNotification @Inject constructor(private val context: Context) {
    fun showErrorNotification(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
