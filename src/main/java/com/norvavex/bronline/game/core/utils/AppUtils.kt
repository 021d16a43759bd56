/*
 * Builds the variant name from BuildConfig, reads the stored server id, and declares a 1280 by 720
 * preview annotation.
 */
package com.norvavex.bronline.game.core.utils

import android.content.Context
import androidx.compose.ui.tooling.preview.Preview
import com.norvavex.bronline.BuildConfig
import com.norvavex.bronline.game.core.preferences.Preferences

/**
 * The build variant as Gradle names it, such as siteRelease.
 */
val buildVariantForStampRelease: String =
    BuildConfig.FLAVOR + BuildConfig.BUILD_TYPE.replaceFirstChar { it.uppercase() }

/**
 * Returns -1 when no SERVER_ID is stored.
 */
fun getServerId(context: Context): Int = Preferences.getInteger(context, "SERVER_ID", -1)

/**
 * Previews a composable on the large landscape screen of the design.
 */
@Preview(widthDp = 1280, heightDp = 720)
annotation class FigmaLargePreview
