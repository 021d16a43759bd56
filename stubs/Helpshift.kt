// Stand-in for the Helpshift SDK (not served): keeps and logs what it was asked to show, with the
// language and the user logged in.
package com.helpshift

import android.app.Activity
import android.app.Application
import android.util.Log

object Helpshift {
    data class Screen(
        val name: String,
        val id: String?,
        val config: Map<String, Any>,
        val user: Map<String, String>?,
        val language: String?,
    )

    var user: Map<String, String>? = null
        private set
    var language: String? = null
        private set
    val logins = mutableListOf<Map<String, String>>()
    val screens = mutableListOf<Screen>()

    /** Installing starts afresh: no user, language or screen. */
    fun install(application: Application, platformId: String, domain: String, config: Map<String, Any>) {
        Log.i(TAG, "install $platformId@$domain for ${application.packageName}, $config")
        user = null
        language = null
        logins.clear()
        screens.clear()
    }

    fun login(userData: Map<String, String>): Boolean {
        logins += userData
        if (userData["userId"].isNullOrEmpty()) return false
        user = userData
        return true
    }

    fun setLanguage(language: String) {
        this.language = language
    }

    fun showConversation(activity: Activity, config: Map<String, Any>) = show("conversation", null, config)

    fun showFAQs(activity: Activity, config: Map<String, Any>) = show("faqs", null, config)

    fun showFAQSection(activity: Activity, sectionId: String, config: Map<String, Any>) =
        show("faqSection", sectionId, config)

    fun showSingleFAQ(activity: Activity, faqId: String, config: Map<String, Any>) = show("singleFaq", faqId, config)

    /**
     * Opens nothing and ignores the activity, whereas Helpshift would start its own support
     * screen. Each entry keeps the user and language current at the call.
     */
    private fun show(name: String, id: String?, config: Map<String, Any>) {
        val screen = Screen(name, id, config, user, language)
        Log.i(TAG, "show $screen")
        screens += screen
    }

    private const val TAG = "Helpshift"
}
