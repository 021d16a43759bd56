/*
 * Holds the app version numbers from a remote response, with Gson mapping the snake_case JSON keys
 * onto these fields, and picks the released version that applies to a given update channel.
 */
package com.norvavex.bronline.game.model.remote.response.app

import com.norvavex.bronline.launcher.update.UpdateChannel
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a key absent from the JSON leaves that field null.
 */
data class AppVersionResponse(
    @SerializedName("version_android")
    val versionAndroid: Int?,
    @SerializedName("released_version_android")
    val releasedVersionAndroid: Int?,
    @SerializedName("released_version_android_rustore")
    val releasedVersionAndroidRuStore: Int?
) {
    /**
     * Each store channel reads its own field, while APK always yields null. With no else branch, a
     * new UpdateChannel value must be mapped here before this compiles.
     */
    fun releasedVersionFor(channel: UpdateChannel): Int? = when (channel) {
        UpdateChannel.GOOGLE_PLAY -> releasedVersionAndroid
        UpdateChannel.RUSTORE -> releasedVersionAndroidRuStore
        UpdateChannel.APK -> null
    }
}
