/*
 * Two suspend lookups of the remote app version that differ only in which NetworkProvider service
 * they use, primary or backup. Each returns null when that service is unavailable and otherwise
 * the raw Retrofit Response, leaving status checks to the caller.
 */
package com.norvavex.bronline.launcher.viewmodel

import com.norvavex.bronline.game.model.remote.response.app.AppVersionResponse
import com.norvavex.bronline.launcher.network.NetworkProvider
import retrofit2.Response

/**
 * Queries the remote app version from the primary API service.
 * Returns null when the service is not available.
 */
internal suspend fun fetchRemoteAppVersion(): Response<AppVersionResponse>? {
    val service = NetworkProvider.getApiService() ?: return null
    return service.getRemoteAppVersion()
}

/**
 * Queries the remote app version from the backup API service.
 * Returns null when the backup service is not available.
 */
internal suspend fun fetchBackupAppVersion(): Response<AppVersionResponse>? {
    val service = NetworkProvider.getApiBackupService() ?: return null
    return service.getRemoteAppVersion()
}
