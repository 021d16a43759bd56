/*
 * Holds an auth view's loading flag and its error text, null when none.
 */
package com.norvavex.bronline.launcher.data

data class AuthUiState(
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
