// Stand-in for Firebase Crashlytics (not served): keeps and logs the messages and exceptions.
package com.google.firebase.crashlytics

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps messages and exceptions only in Logcat and memory lists, unlike Crashlytics, which sends
 * them with crash reports.
 */
class FirebaseCrashlytics private constructor() {
    val logs = CopyOnWriteArrayList<String>()
    val exceptions = CopyOnWriteArrayList<Throwable>()

    fun log(message: String) {
        Log.i(TAG, message)
        logs += message
    }

    fun recordException(throwable: Throwable) {
        Log.w(TAG, throwable.toString())
        exceptions += throwable
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
