/*
 * Holds per-event Adjust tokens split by build type, and builds the full event-to-tokens map.
 */
package com.norvavex.bronline.analytics

/**
 * The Adjust tokens of one event, one for release builds and one for debug builds.
 */
data class TokenStore(
    private val release: String?,
    private val debug: String?
) {
    fun get(type: TokenType): String? = when (type) {
        TokenType.RELEASE -> release
        TokenType.DEBUG -> debug
    }

    /**
     * zip calls its lambda once per event in declaration order, so every event gets a key.
     */
    companion object {
        /**
         * One token serves both build types.
         */
        fun universal(token: String): TokenStore = TokenStore(token, token)

        /**
         * Builds the map of every AdjustEventType to its TokenStore.
         */
        fun zip(tokens: (AdjustEventType) -> TokenStore): Map<AdjustEventType, TokenStore> =
            AdjustEventType.entries.associateWith(tokens)
    }
}
