/*
 * Starts the activity, then finds the release stamp through an empty Compose rule, which attaches
 * to the Compose content the activity sets rather than launching its own. It then draws the decor
 * view into a bitmap and saves it as target/start.png.
 */
package com.norvavex.bronline

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Rule
import org.junit.Test

/** The README's start: App and JNIActivity from the manifest, the release stamp on screen. */
class StartTest : AppTestBase() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsReleaseStamp() {
        val view = startActivity().window.decorView
        compose.onNodeWithText("siteRelease 16.111.19050(1580)[243aa3b9]").assertExists()

        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and outputStream throws if the target
        // folder does not exist.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
