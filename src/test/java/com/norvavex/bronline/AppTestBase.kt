/*
 * Gives every test the App, a fully started JNIActivity and a polling wait. After each test it
 * clears Firebase's app instances, so the next test's App can initialize Firebase again.
 */
package com.norvavex.bronline

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.launcher.App
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Robolectric creates App from the manifest for every test; the engine stand-in's library loads in
 * one sandbox only, so every test class shares this configuration.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTestBase {
    val app: App get() = ApplicationProvider.getApplicationContext()

    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    /**
     * setup() drives the activity through create, start, resume and visible. A null intent starts
     * it the default way.
     */
    fun startActivity(intent: Intent? = null): JNIActivity =
        Robolectric.buildActivity(JNIActivity::class.java, intent).setup().get()

    /** Runs the main looper until the condition holds, for work on the app's own dispatchers. */
    fun waitUntil(condition: () -> Boolean) {
        // 1000 rounds with a 10 ms sleep make the 10 s limit named in the failure. Idling the main
        // looper first runs any posted main-thread work before each check.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("condition not met in 10 s")
    }
}
