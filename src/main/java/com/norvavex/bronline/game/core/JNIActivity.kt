/*
 * Hosts the game screen, creates its two view models, routes auth redirect intents, both the
 * launch intent and later ones, to AuthViewModel, and opens each URI that AuthViewModel emits in a
 * Custom Tab.
 */
package com.norvavex.bronline.game.core

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.norvavex.bronline.game.common.LocalNotification
import com.norvavex.bronline.game.core.resources.StringResource
import com.norvavex.bronline.game.core.viewmodel.JNIActivityViewModel
import com.norvavex.bronline.game.ui.widget.utils.StampRelease
import com.norvavex.bronline.launcher.App
import com.norvavex.bronline.launcher.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/**
 * The launcher activity that hosts the game.
 */
class JNIActivity : FragmentActivity() {
    // Both are created with this activity's own Application.
    internal val viewModel: JNIActivityViewModel by viewModels {
        viewModelFactory { initializer { JNIActivityViewModel(application) } }
    }
    internal val authViewModel: AuthViewModel by viewModels {
        viewModelFactory {
            initializer {
                // The cast requires the application class to be App; any other class throws
                // ClassCastException here.
                val app = application as App
                AuthViewModel(LocalNotification(app), StringResource(app), app.helpshiftManager)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set early in onCreate so native calls made afterwards find this activity.
        instance = this
        setContent { StampRelease() }
        // Created now, so that the game configuration loads with the activity.
        viewModel
        authViewModel.handleAuthRedirect(intent)
        lifecycleScope.launch {
            // Collected in lifecycleScope, so collection stops when the activity is destroyed.
            authViewModel.isNeedToOpenCustomTubs.collect { uri ->
                CustomTabsIntent.Builder().build().launchUrl(this@JNIActivity, uri)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A redirect that arrives while the activity already exists comes here instead of
        // onCreate.
        authViewModel.handleAuthRedirect(intent)
    }

    companion object {
        /**
         * Reading it before the first onCreate throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: JNIActivity

        /**
         * The running activity, for the calls that come from the game engine.
         */
        @JvmStatic
        fun getContext(): JNIActivity = instance
    }
}
