/*
 * Reads the SMI editor body list from the archive file smi_editor_body.json and stores it in the
 * view model's configuration state.
 */
package com.norvavex.bronline.game.core.viewmodel

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.update

internal suspend fun JNIActivityViewModel.loadSmiEditorBody(gson: Lazy<Gson>) {
    // The anonymous TypeToken subclass keeps the List element type that erasure would drop, so
    // Gson can build SmiEditorBodyModel objects.
    val smiBodyType = object : TypeToken<List<SmiEditorBodyModel>>() {}.type
    val smiEditorBody: List<SmiEditorBodyModel> =
        getListFromArchive(gson.value, "smi_editor_body.json", smiBodyType)
    // update retries if the state changes concurrently, and copy replaces only smiEditorBody,
    // keeping other loaded configuration intact.
    _configurationJsons.update { it.copy(smiEditorBody = smiEditorBody) }
}
