/*
 * Base for view models that expose one state flow; subclasses must supply the mutable flow, its
 * read-only view, and the toast and string helpers.
 */
package com.norvavex.bronline.game.common

import androidx.lifecycle.ViewModel
import com.norvavex.bronline.game.core.resources.StringResource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ViewModel with a UI state, notifications and string resources.
 */
abstract class BaseViewModel<T> : ViewModel() {
    abstract val localNotification: LocalNotification
    abstract val stringResource: StringResource
    abstract val _uiState: MutableStateFlow<T>
    abstract val uiState: StateFlow<T>
}
