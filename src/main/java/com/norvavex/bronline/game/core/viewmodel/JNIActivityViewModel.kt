/*
 * Reads the game's configuration lists from its zip archive in the app's files directory when the
 * view model is created, and publishes them through one state flow. getListFromArchive reads one
 * named entry as UTF-8 into whatever type the caller expects, closing the zip and reader; a name
 * absent from the archive makes the read throw.
 */
package com.norvavex.bronline.game.core.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.norvavex.bronline.game.core.utils.crashlyticsRecordNewException
import com.norvavex.bronline.game.gui.tuning.data.TuneItemObj
import java.io.File
import java.lang.reflect.Type
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

private const val MAX_VALUE_OF_REQUESTS = 31

internal const val MAX_COUNT_OF_ERRORS = 2
/**
 * The reserve limit is twice the main one: 2 * 2 = 4.
 */
const val MAX_COUNT_OF_ERRORS_RESERVE = MAX_COUNT_OF_ERRORS * 2

private const val DONATE2_PLATFORM_SITE = "site"

/**
 * The game's configuration, read from its data archive.
 */
data class ConfigurationJsons(
    val smiEditorBody: List<SmiEditorBodyModel> = emptyList(),
    val tuneItems: List<TuneItemObj> = emptyList(),
)

class JNIActivityViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds empty lists until loading fills them.
     */
    internal val _configurationJsons = MutableStateFlow(ConfigurationJsons())
    val configurationJsons = _configurationJsons.asStateFlow()

    init {
        // Lazy, so one Gson is built only when a loader first needs it and is then shared.
        val gson = lazy { Gson() }
        // The archive is read off the main thread, and a loader that fails leaves its part empty.
        viewModelScope.launch(Dispatchers.IO) {
            // Each loader is wrapped on its own, so a failing first one does not stop the second;
            // failures go to Crashlytics.
            runCatching { loadSmiEditorBody(gson) }
                .onFailure { crashlyticsRecordNewException("JNIActivityViewModel: smi editor body, $it") }
            runCatching { loadTuneItems(gson) }
                .onFailure { crashlyticsRecordNewException("JNIActivityViewModel: tune items, $it") }
        }
    }

    /**
     * Parses the named entry of the game's data archive, a zip in the app's files dir.
     */
    internal fun <T> getListFromArchive(gson: Gson, fileName: String, type: Type): T =
        ZipFile(File(getApplication<Application>().filesDir, GAME_ARCHIVE)).use { zip ->
            zip.getInputStream(zip.getEntry(fileName)).reader().use { gson.fromJson(it, type) }
        }

    companion object {
        const val GAME_ARCHIVE = "game_data.zip"
    }
}
