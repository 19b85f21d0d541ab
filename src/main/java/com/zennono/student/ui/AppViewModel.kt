/*
 * Keeps the app's login session, server address and UI error message as state flows for the
 * screens to observe. At startup it mirrors the stored token into SessionHolder and loggedIn, and
 * restores the saved server URL into both the editable field and ApiProvider. Login points
 * ApiProvider at the field's URL, saves it, and then stores the returned token. Logout clears the
 * store.
 */
package com.zennono.student.ui

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zennono.student.data.ApiProvider
import com.zennono.student.data.LoginRequest
import com.zennono.student.data.SessionHolder
import com.zennono.student.data.TokenStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val tokenStore = TokenStore(application.applicationContext)

    private val _loggedIn = MutableStateFlow(false)
    val loggedIn: StateFlow<Boolean> = _loggedIn.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _serverUrlField = MutableStateFlow("http://203.0.113.10/zennono/public/index.php/")
    val serverUrlField: StateFlow<String> = _serverUrlField.asStateFlow()

    init {
        viewModelScope.launch {
            // loggedIn is assigned only here, so login and logout change it only through what
            // tokenFlow emits after the store is written.
            tokenStore.tokenFlow.collect { t ->
                SessionHolder.bearerToken = t
                _loggedIn.value = !t.isNullOrBlank()
            }
        }
        // The three init coroutines are not ordered among themselves, so a login started early
        // uses whatever the field holds at that moment.
        viewModelScope.launch {
            val stored = tokenStore.readServerUrl().orEmpty()
            val url = stored.ifBlank { "http://203.0.113.10/zennono/public/index.php/" }
            _serverUrlField.value = url
            ApiProvider.setBaseUrl(url)
        }
        viewModelScope.launch {
            val t = tokenStore.readToken()
            if (!t.isNullOrBlank()) SessionHolder.bearerToken = t
        }
    }

    fun updateServerUrlField(value: String) {
        _serverUrlField.value = value
    }

    fun clearError() {
        _error.value = null
    }

    fun login(email: String, pass: String) {
        viewModelScope.launch {
            _error.value = null
            // A blank field falls back to the default address, and trimming keeps stray spaces out
            // of the URL.
            val base = _serverUrlField.value.trim().ifEmpty { "http://203.0.113.10/zennono/public/index.php/" }
            try {
                ApiProvider.setBaseUrl(base)
                // Saves ApiProvider.currentBaseUrl() rather than the raw text, so the form that
                // setBaseUrl keeps is the one restored at the next start.
                tokenStore.saveServerUrl(ApiProvider.currentBaseUrl())
                val r = ApiProvider.api.login(LoginRequest(email.trim(), pass))
                val token = r.token
                // ok must be exactly true, so null counts as failure, and so does a blank token.
                if (r.ok == true && !token.isNullOrBlank()) {
                    SessionHolder.bearerToken = token
                    tokenStore.saveToken(token)
                } else {
                    _error.value = r.message ?: "فشل تسجيل الدخول"
                }
            } catch (e: Exception) {
                // When an exception has no message, its toString text is shown instead.
                _error.value = e.message ?: e.toString()
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            try {
                ApiProvider.api.logout()
            } catch (e: Exception) {
                // A failed server logout is ignored; the local session is cleared anyway.
            }
            // Runs whether or not the server call threw.
            tokenStore.clear()
            SessionHolder.bearerToken = null
        }
    }

    fun setAppLocale(localeTag: String) {
        viewModelScope.launch {
            tokenStore.saveLocale(localeTag)
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(localeTag))
        }
    }
}
