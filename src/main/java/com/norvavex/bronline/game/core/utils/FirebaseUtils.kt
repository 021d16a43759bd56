/*
 * Sends tagged log lines and non-fatal exceptions to Crashlytics and adds records to Firestore.
 */
package com.norvavex.bronline.game.core.utils

import android.app.Application
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore

private const val DEFAULT_LOG_TYPE = "DEFAULT"

fun crashlyticsLog(message: String, type: String = DEFAULT_LOG_TYPE) {
    // Message x with the default type is logged as [DEFAULT] x.
    FirebaseCrashlytics.getInstance().log("[$type] $message")
}

fun crashlyticsRecordNewException(message: String, type: String = DEFAULT_LOG_TYPE) {
    FirebaseCrashlytics.getInstance().recordException(Exception("[$type] $message"))
}

/**
 * Adds the record to the Firestore collection of the given name, with the app's package.
 */
fun recordInFirestore(application: Application, name: String, data: Map<String, Any?>) {
    // A packageName key already in data is replaced by the app's package name.
    FirebaseFirestore.getInstance().collection(name).add(data + ("packageName" to application.packageName))
}
