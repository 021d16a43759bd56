/*
 * Fixed build flags read by AppType, TokenType and the build-variant stamp.
 */
package com.norvavex.bronline

/**
 * The build's constants, as the Android build would generate them for the site release.
 */
object BuildConfig {
    const val DEBUG = false
    const val BUILD_TYPE = "release"
    const val FLAVOR = "site"
}
