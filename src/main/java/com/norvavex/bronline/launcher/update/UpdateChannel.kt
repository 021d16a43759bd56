/*
 * AppJobsTest shows releasedVersionFor mapping GOOGLE_PLAY and RUSTORE to versions, APK to null.
 */
package com.norvavex.bronline.launcher.update

/**
 * Where the installed app gets its updates.
 */
enum class UpdateChannel {
    GOOGLE_PLAY,
    RUSTORE,
    APK
}
