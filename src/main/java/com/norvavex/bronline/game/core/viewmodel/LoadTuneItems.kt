/*
 * Loads tune-items.json from the archive as a TuneListObj and publishes its array as the tuneItems
 * field of the configuration state.
 */
package com.norvavex.bronline.game.core.viewmodel

import com.norvavex.bronline.game.gui.tuning.data.TuneListObj
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.update

internal suspend fun JNIActivityViewModel.loadTuneItems(gson: Lazy<Gson>) {
    val tuneItemsType = object : TypeToken<TuneListObj>() {}.type
    // gson.value makes the Lazy create its Gson instance if nothing has accessed it before.
    val tuneItems: TuneListObj =
        getListFromArchive(gson.value, "tune-items.json", tuneItemsType)
    // Only the wrapper's array is kept; the TuneListObj itself is discarded.
    _configurationJsons.update { it.copy(tuneItems = tuneItems.array) }
}
