package com.norvavex.bronline

import com.helpshift.Helpshift
import com.norvavex.bronline.engine.GameEngine
import com.norvavex.bronline.game.core.preferences.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** App's HelpshiftManager opens the Helpshift stand-in's screens. */
class HelpshiftTest : AppTestBase() {
    /**
     * commit writes synchronously, so the values are in place before the activity or manager reads
     * them. SERVER_ID is always 3.
     */
    private fun storePlayer(accountId: Int, nick: String, language: String) {
        Preferences.get(app).edit()
            .putInt("USER_ACCOUNT_ID", accountId)
            .putString("players_nick", nick)
            .putInt("SERVER_ID", 3)
            .putString("uiLanguage", language)
            .commit()
    }

    @Test
    fun showSupportOpensTheConversationWithThePlayersMetadata() {
        storePlayer(7, "Nick", "de")
        val activity = startActivity()
        app.helpshiftManager.showSupport(activity, "settings")
        waitUntil { Helpshift.screens.isNotEmpty() }

        val screen = Helpshift.screens.single()
        assertEquals("conversation", screen.name)
        assertEquals(mapOf("userId" to "7", "userName" to "Nick"), screen.user)
        assertEquals("de", screen.language)
        val metadata = screen.config["customMetadata"] as Map<*, *>
        // firebase_id is left out of the comparison and is only checked to be non-empty.
        assertEquals(
            mapOf("app_flavor" to "site", "player_name" to "Nick", "server_id" to 3, "support_entry_point" to "settings"),
            metadata - "firebase_id"
        )
        assertTrue((metadata["firebase_id"] as String).isNotEmpty())
        assertTrue(GameEngine.received().contains("helpshiftInit"))
    }

    @Test
    fun engineFormsReachTheRunningActivityAndLoginRepeatsOnlyOnChange() {
        storePlayer(7, "Nick", "")
        startActivity()
        with(app.helpshiftManager) {
            // Empty ids fall back to the general FAQ screen. Both empty calls give faqs with no
            // id, so four screens yield three distinct pairs.
            showFAQSection("", "engine")
            showFAQSection("s1", "engine")
            showFAQSingle("", "engine")
            showFAQSingle("42", "engine")
        }
        waitUntil { Helpshift.screens.size == 4 }
        assertEquals(
            setOf("faqs" to null, "faqSection" to "s1", "singleFaq" to "42"),
            Helpshift.screens.map { it.name to it.id }.toSet()
        )
        // An empty stored language sets no Helpshift language.
        assertNull(Helpshift.language)
        // Repeated calls with unchanged player data log in once. After the rename, the next call
        // logs in again, making two.
        assertEquals(1, Helpshift.logins.size)

        storePlayer(7, "Renamed", "")
        app.helpshiftManager.showFAQs("engine")
        waitUntil { Helpshift.screens.size == 5 }
        assertEquals(2, Helpshift.logins.size)
    }
}
