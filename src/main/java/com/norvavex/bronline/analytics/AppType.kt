/*
 * Maps the build's flavor string to a named app build.
 */
package com.norvavex.bronline.analytics

import com.norvavex.bronline.BuildConfig

/**
 * The app builds, each by the flavor it is built with.
 */
enum class AppType(private val flavor: String) {
    /**
     * Matching is exact, so the current site flavor gives SITE.
     */
    SITE("site"),
    GOOGLE_PLAY("gplay"),
    RUSTORE("rustore"),
    CB1("cbt"),
    CB2("cbt2");

    companion object {
        /**
         * Returns null when the build's flavor is none of the known ones.
         */
        fun fromBuildConfig(): AppType? = entries.firstOrNull { it.flavor == BuildConfig.FLAVOR }
    }
}
