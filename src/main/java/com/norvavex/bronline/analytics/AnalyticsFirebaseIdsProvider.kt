/*
 * Fetches the Firebase installation id by awaiting its task, turning any failure into null.
 */
package com.norvavex.bronline.analytics

import com.google.firebase.installations.FirebaseInstallations
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.tasks.await

class AnalyticsFirebaseIdsProvider @Inject constructor() {
    /**
     * Returns the Firebase installation id, or null when Firebase can't give it.
     */
    suspend fun getInstallationIdAsync(): String? = try {
        FirebaseInstallations.getInstance().id.await()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops.
        throw e
    } catch (e: Exception) {
        null
    }
}
