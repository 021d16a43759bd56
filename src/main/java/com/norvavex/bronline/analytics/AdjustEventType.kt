/*
 * Names the analytics events and maps each to the lowercase string it is matched by, with a
 * reverse lookup from that string.
 */
package com.norvavex.bronline.analytics

/**
 * Events sent to Adjust. The value is the event's name as the game engine sends it.
 */
enum class AdjustEventType {
    BR_INSTALL,
    DONATE_STORE,
    CUS_DOWNLOAD_TIME,
    CLIENT_LAUNCH,
    EULA_AGREEMENT,
    CLIENT_DOWNLOAD_START,
    CLIENT_DOWNLOAD_END,
    CLIENT_OPEN_LOGIN,
    CLIENT_OPEN_REGISTRATION,
    CLIENT_REGISTRATION_REQUESTED,
    CLIENT_OPEN_SERVER_SELECT,
    CLIENT_AUTH_FLOW_CHANGED,
    CLIENT_RATE_APP_LIKE,
    CLIENT_RATE_APP_STARS,
    CLIENT_RATE_APP_GP_WINDOW_SHOW,
    CLIENT_INIT;

    /**
     * Derived from the constant's name: CLIENT_LAUNCH gives client_launch.
     */
    val value: String = name.lowercase()

    companion object {
        /**
         * Returns null for a name that no event carries.
         */
        fun fromValue(value: String): AdjustEventType? = entries.firstOrNull { it.value == value }
    }
}
