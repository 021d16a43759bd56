package com.norvavex.bronline

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.helpshift.Helpshift
import com.norvavex.bronline.engine.GameEngine
import com.norvavex.bronline.game.core.JNIActivity
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The AuthViewModel that JNIActivity holds. */
class AuthTest : AppTestBase() {
    private val parseFailure get() = app.getString(R.string.authorization_failed_to_parse_deeplink)

    /**
     * For example, {"url":...} is encoded and sent as {"body":"<Base64 text>"}. openCustomTabs
     * below gets an empty body instead, which forces the parse failure.
     */
    private fun body(json: String) =
        JSONObject().put("body", Base64.getUrlEncoder().encodeToString(json.toByteArray())).toString()

    @Test
    fun setErrorShowsTheStringOrTheUnknownId() {
        val auth = startActivity().authViewModel
        auth.setError(R.string.authorization_failed_to_parse_deeplink)
        assertEquals(parseFailure, ShadowToast.getTextOfLatestToast())
        assertEquals(parseFailure, auth.uiState.value.errorMessage)

        // An id with no string resource falls back to a message that carries the id.
        auth.setError(0)
        assertEquals("Unknown error (id=0)", auth.uiState.value.errorMessage)
    }

    @Test
    fun tokenAndWebViewCloseGoToGui88() {
        val auth = startActivity().authViewModel
        auth.saveTokenAndCloseWebView("""{"token":"t1"}""")
        // The token goes to the engine as sendJsonData for id 88, immediately followed by closeGUI
        // 88 with an empty object.
        assertTrue(GameEngine.received().contains("sendJsonData 88 {\"token\":\"t1\"}\ncloseGUI 88 {}\n"))

        // Input that is not JSON sets an error message.
        auth.saveTokenAndCloseWebView("not json")
        assertNotNull(auth.uiState.value.errorMessage)

        auth.closeWebView(body("""{"error":"cancelled"}"""))
        // Closing with an error payload makes {"r":1} for id 88 the latest engine call.
        assertTrue(GameEngine.received().endsWith("sendJsonData 88 {\"r\":1}\n"))
    }

    @Test
    fun openCustomTabsStartsTheTabOrNotifies() {
        val activity = startActivity()
        activity.authViewModel.openCustomTabs(body("""{"url":"https://localhost/login"}"""))
        // Idling the main looper runs any posted work before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Uri.parse("https://localhost/login"), shadowOf(activity).nextStartedActivity.data)

        // An empty body cannot be decoded, so the parse-failure toast appears.
        activity.authViewModel.openCustomTabs("""{"body":""}""")
        assertEquals(parseFailure, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openHelpshiftShowsTheArticle() {
        startActivity().authViewModel.openHelpshift(body("""{"article_id":"77"}"""))
        // The screen is shown through the app's own dispatchers, so the test polls for it.
        waitUntil { Helpshift.screens.isNotEmpty() }
        val screen = Helpshift.screens.single()
        assertEquals("singleFaq" to "77", screen.name to screen.id)
        assertEquals("auth_webview", (screen.config["customMetadata"] as Map<*, *>)["support_entry_point"])
    }

    @Test
    fun authDeepLinkSendsItsQueryAsTheToken() {
        // The link's query parameters become the token JSON in the order they appear: token, then
        // state.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("com.norvavex.bronline://auth?token=t2&state=s2"))
        val controller = Robolectric.buildActivity(JNIActivity::class.java, link).setup()
        assertTrue(GameEngine.received().contains("sendJsonData 88 {\"token\":\"t2\",\"state\":\"s2\"}"))

        // A link with a host other than auth is delivered but ignored, so t3 never reaches the
        // engine.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.norvavex.bronline://other?token=t3")))
        assertFalse(GameEngine.received().contains("t3"))
    }
}
