/*
 * Settings for the Helpshift SDK: an on/off switch, its domain, platform id and logging switch.
 */
package com.norvavex.bronline.launcher.di

data class HelpshiftConfig(
    val enabled: Boolean,
    val domain: String,
    val platformId: String,
    val enableLogging: Boolean,
)
