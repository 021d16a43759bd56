package com.norvavex.bronline.game.core.viewmodel

private const val MAX_VALUE_OF_REQUESTS = 31

internal const val MAX_COUNT_OF_ERRORS = 2
/**
 * The reserve limit is twice the main one: 2 * 2 = 4.
 */
const val MAX_COUNT_OF_ERRORS_RESERVE = MAX_COUNT_OF_ERRORS * 2

private const val DONATE2_PLATFORM_SITE = "site"
