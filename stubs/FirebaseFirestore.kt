// Stand-in for Firebase Firestore (not served): keeps and logs the documents added to each collection.
package com.google.firebase.firestore

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseFirestore private constructor() {
    val documents = CopyOnWriteArrayList<Pair<String, Any>>()

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    /**
     * Returns nothing, whereas Firestore's add returns a Task of the new document's reference.
     */
    fun add(data: Any) {
        Log.i("Firestore", "$path: $data")
        firestore.documents += path to data
    }
}
