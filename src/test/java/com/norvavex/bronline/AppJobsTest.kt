/*
 * Each test drives one job from its input to its visible result. Token resolution is called
 * directly. The configuration is read through the started activity's view model from a zip written
 * into filesDir. The app version is fetched from a MockWebServer that NetworkProvider is pointed
 * at. Tests whose work runs on the app's dispatchers poll with waitUntil instead of asserting at
 * once.
 */
package com.norvavex.bronline

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.norvavex.bronline.analytics.AdjustEventTokenResolver
import com.norvavex.bronline.game.core.viewmodel.ConfigurationJsons
import com.norvavex.bronline.game.core.viewmodel.JNIActivityViewModel
import com.norvavex.bronline.game.core.viewmodel.SmiEditorBodyModel
import com.norvavex.bronline.game.gui.tuning.data.TuneItemObj
import com.norvavex.bronline.game.model.remote.response.app.AppVersionResponse
import com.norvavex.bronline.launcher.network.NetworkProvider
import com.norvavex.bronline.launcher.update.UpdateChannel
import com.norvavex.bronline.launcher.update.UpdateFlowState
import com.norvavex.bronline.launcher.viewmodel.fetchBackupAppVersion
import com.norvavex.bronline.launcher.viewmodel.fetchRemoteAppVersion
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Adjust tokens, the game configuration archive, the app version and the update flow state. */
class AppJobsTest : AppTestBase() {
    @Test
    fun adjustTokensOfTheSiteReleaseBuild() {
        assertEquals("zebt7q", AdjustEventTokenResolver.resolve("donate_store"))
        assertEquals("fwgqt6", AdjustEventTokenResolver.resolve("client_init"))
        assertEquals("p64171", AdjustEventTokenResolver.resolve("client_rate_app_like"))
        // An unknown event name gives null rather than an exception.
        assertNull(AdjustEventTokenResolver.resolve("client_unknown"))
    }

    @Test
    fun gameConfigurationLoadsFromTheArchive() {
        // The archive is written before the activity starts so the view model finds it on its
        // first load. use closes the zip, which writes its central directory; without that the
        // archive cannot be read.
        ZipOutputStream(File(app.filesDir, JNIActivityViewModel.GAME_ARCHIVE).outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("smi_editor_body.json"))
            zip.write("""[{"id":1,"name":"Hat"}]""".toByteArray())
            zip.putNextEntry(ZipEntry("tune-items.json"))
            zip.write("""{"array":[{"id":2,"name":"Wheels","price":300}]}""".toByteArray())
        }
        val configuration = startActivity().viewModel.configurationJsons
        // Loading is asynchronous, so the test waits until the tune items have arrived before
        // comparing the whole value.
        waitUntil { configuration.value.tuneItems.isNotEmpty() }
        // The two files differ in shape: smi_editor_body.json is a bare array, while
        // tune-items.json wraps its list in an "array" field.
        assertEquals(ConfigurationJsons(listOf(SmiEditorBodyModel(1, "Hat")), listOf(TuneItemObj(2, "Wheels", 300))), configuration.value)
    }

    @Test
    fun missingArchiveLeavesTheConfigurationEmptyAndIsRecorded() {
        val configuration = startActivity().viewModel.configurationJsons
        val archive = File(app.filesDir, JNIActivityViewModel.GAME_ARCHIVE).path
        // No archive exists, so the test waits for exactly two recorded exceptions whose message
        // holds the archive path, then expects the empty default configuration.
        waitUntil { FirebaseCrashlytics.getInstance().exceptions.count { archive in it.message!! } == 2 }
        assertEquals(ConfigurationJsons(), configuration.value)
    }

    @Test
    fun appVersionFromTheBackendAndItsChannels() {
        val backend = MockWebServer()
        val json = """{"version_android":120,"released_version_android":118,"released_version_android_rustore":117}"""
        // Two responses are queued: one for the main service and one for the backup after the
        // reconfigure. The first backup fetch sends no request.
        repeat(2) { backend.enqueue(MockResponse().setBody(json)) }
        val url = backend.url("/").toString()
        NetworkProvider.configure(url, "", url, url)
        val version = runBlocking { fetchRemoteAppVersion() }!!.body()!!
        // The JSON maps in constructor order: version_android 120, released_version_android 118,
        // released_version_android_rustore 117.
        assertEquals(AppVersionResponse(120, 118, 117), version)
        assertEquals("/app/version", backend.takeRequest().path)
        // With a blank backup URL the backup service is null, so the fetch gives null.
        assertNull(runBlocking { fetchBackupAppVersion() })

        NetworkProvider.configure(url, url, url, url)
        assertEquals(version, runBlocking { fetchBackupAppVersion() }!!.body())
        // GOOGLE_PLAY takes released_version_android (118), RUSTORE the rustore field (117), and
        // APK has no released version.
        assertEquals(
            listOf(118, 117, null),
            listOf(UpdateChannel.GOOGLE_PLAY, UpdateChannel.RUSTORE, UpdateChannel.APK).map(version::releasedVersionFor)
        )
        backend.shutdown()
    }

    @Test
    fun updateFlowStateFromItsCode() {
        assertEquals(UpdateFlowState.AWAITING_CONFIRMATION, UpdateFlowState.of(2))
        assertEquals(UpdateFlowState.IDLE, UpdateFlowState.of(6))
    }
}
