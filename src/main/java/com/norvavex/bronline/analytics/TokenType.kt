/*
 * Picks the token set for this build: DEBUG only when BuildConfig.DEBUG is true.
 */
package com.norvavex.bronline.analytics

import com.norvavex.bronline.BuildConfig

enum class TokenType {
    RELEASE,
    DEBUG;

    companion object {
        fun fromBuildConfig(): TokenType = if (BuildConfig.DEBUG) DEBUG else RELEASE
    }
}
