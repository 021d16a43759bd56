/*
 * Holds the authorization screen's UI state and turns messages from the auth WebView and redirect
 * intents into actions. The WebView handlers parse a JSON string, usually decoding its "body"
 * field from URL-safe Base64 JSON. They then forward a token to GUIManager, open a Helpshift FAQ,
 * or emit a Uri on a shared flow for the screen to open. handleAuthRedirect turns a matching deep
 * link's query into JSON and reuses saveTokenAndCloseWebView. Failures go to errorMessage instead
 * of being thrown, and the setError overloads also show a notification.
 */
package com.norvavex.bronline.launcher.viewmodel

import android.content.Intent
import android.net.Uri
import com.norvavex.bronline.R
import com.norvavex.bronline.game.GUIManager
import com.norvavex.bronline.game.common.BaseViewModel
import com.norvavex.bronline.game.common.LocalNotification
import com.norvavex.bronline.game.core.extension.empty
import com.norvavex.bronline.game.core.extension.isNull
import com.norvavex.bronline.game.core.resources.StringResource
import com.norvavex.bronline.game.core.utils.crashlyticsLog
import com.norvavex.bronline.launcher.data.AuthUiState
import com.norvavex.bronline.launcher.di.HelpshiftManager
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import javax.inject.Inject

/**
 * ViewModel for authorization flow screen.
 */
class AuthViewModel @Inject constructor(
    override val localNotification: LocalNotification,
    override val stringResource: StringResource,
    private val helpshiftManager: HelpshiftManager,
) : BaseViewModel<AuthUiState>() {

    override val _uiState = MutableStateFlow(AuthUiState())
    override val uiState = _uiState.asStateFlow()
    /**
     * extraBufferCapacity of 1 lets tryEmit succeed without suspending while a collector is busy;
     * with no subscriber the Uri is dropped.
     */
    private val _isNeedToOpenCustomTubs = MutableSharedFlow<Uri>(extraBufferCapacity = 1)
    val isNeedToOpenCustomTubs = _isNeedToOpenCustomTubs.asSharedFlow()

    fun setLoading(loading: Boolean) {
        // Starting or stopping loading also clears any earlier error message.
        _uiState.value = _uiState.value.copy(isLoading = loading, errorMessage = null)
    }

    fun setError(errorId: Int) {
        // If the lookup throws, the message names the id, e.g. 42 gives "Unknown error (id=42)".
        val message = try {
            stringResource.getString(errorId)
        } catch (_: Exception) {
            "Unknown error (id=$errorId)"
        }
        localNotification.showErrorNotification(message)
        _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = message)
    }

    fun setError(errorMessage: String) {
        localNotification.showErrorNotification(errorMessage)
        _uiState.value = _uiState.value.copy(isLoading = false, errorMessage = errorMessage)
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /** Sends token JSON to the GUI and triggers WebView close. */
    fun saveTokenAndCloseWebView(jsonString: String) {
        // A malformed string or GUI failure is stored as errorMessage and ends loading rather than
        // leaving this call.
        try {
            val webJsonObject = JSONObject(jsonString)
            // The parsed object is forwarded unchanged, then the GUI with the same id is closed
            // with an empty payload.
            GUIManager.instance.sendJsonData(88, webJsonObject)
            GUIManager.instance.closeGUI(JSONObject(), 88)
        } catch (e: Exception) {
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                errorMessage = e.message ?: "Unknown error while saving token",
            )
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    fun closeWebView(errorString: String) {
        try {
            val json = JSONObject()
            // r=1 is sent before the error body is parsed, so the GUI gets it even when the body
            // is malformed.
            json.put("r", 1)
            GUIManager.instance.sendJsonData(88, json)

            val webJsonObject = JSONObject(errorString)
            // The decoded body is only logged, but it must itself be JSON or the catch records an
            // error.
            val decoded = Base64.UrlSafe.decode(webJsonObject.getString("body")).decodeToString()
            crashlyticsLog("closeWebView ${JSONObject(decoded)}")
        } catch (e: Exception) {
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                errorMessage = e.message ?: "Unknown error while closing WebView",
            )
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    fun openCustomTabs(link: String){
        // Every failure lands in onFailure, and only a successful parse yields a Uri to emit.
        runCatching {
            val jsonObject = JSONObject(link)

            val url = jsonObject.optString("body")
            if(url.isBlank()) throw IllegalArgumentException("body is empty")

            // The decoded body must be a JSON object with a non-blank url; {"url":""} gives null
            // and raises "url is empty".
            val decodedUrl = Base64.UrlSafe.decode(url).run {
                JSONObject(this.decodeToString()).optString("url").takeIf { it.isNotBlank() }
            } ?: throw IllegalArgumentException("url is empty")

            Uri.parse(decodedUrl)
        }.onFailure { th ->
            _uiState.update { state ->
                state.copy(errorMessage = "openCustomTabs Failed to parse deeplink: $link failure:$th")
            }
            // Unlike the other handlers, isLoading is left as it was, the notification is
            // localized, and errorMessage keeps the raw input and the exception.
            localNotification.showErrorNotification(stringResource.getString(R.string.authorization_failed_to_parse_deeplink))
        }.getOrNull()?.also { uri ->
            _isNeedToOpenCustomTubs.tryEmit(uri)
        }
    }


    /*
    * The body is a Base64 encoded JSON that holds the article id
    * */
    @OptIn(ExperimentalEncodingApi::class)
    fun openHelpshift(jsonString: String) {
        try {
            val webJsonObject = JSONObject(jsonString)
            // The decoded JSON's article_id becomes the FAQ id; a missing key makes getString
            // throw into the catch.
            val articleId = Base64.UrlSafe
                .decode(webJsonObject.getString("body"))
                .decodeToString()
                .run {
                    JSONObject(this).getString("article_id")
                }

            helpshiftManager.showFAQSingle(
                faqId = articleId,
                entryPoint = "auth_webview",
            )
        } catch (e: Exception) {
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                errorMessage = e.message ?: "Unknown error while openHelpshift from WebView",
            )
        }
    }

    fun handleAuthRedirect(intent: Intent) {
        if (intent.isNull()) return

        val uri = intent.data

        // Only a link whose scheme and host both equal the configured strings counts as an auth
        // redirect; other intents are ignored.
        if (uri != null &&
            stringResource.getString(R.string.app_auth_deeplink_scheme) == uri.scheme &&
            stringResource.getString(R.string.app_auth_deeplink_host) == uri.host
        ) {
            // Each query parameter becomes a string entry, with a null value stored as an empty
            // string.
            val queryParams = mutableMapOf<String, String>().apply {
                uri.queryParameterNames.forEach { paramName ->
                    put(paramName, uri.getQueryParameter(paramName) ?: String.empty())
                }
            }

            // ?a=1&b=2 becomes {"a":"1","b":"2"}, which is forwarded as the token.
            val token = JSONObject(queryParams).toString()
            saveTokenAndCloseWebView(token)
        }
    }
}
