/*
 * Restores saved settings when the process starts, before any screen runs: the app locale, the API
 * base URL and the bearer token, all read from TokenStore.
 */
package com.zennono.student

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.zennono.student.data.ApiProvider
import com.zennono.student.data.SessionHolder
import com.zennono.student.data.TokenStore
import kotlinx.coroutines.runBlocking

class StudentApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val store = TokenStore(this)
        // runBlocking holds the main thread until the store reads finish, so ApiProvider and
        // SessionHolder are set before any request can be made.
        runBlocking {
            val locale = store.readLocale()
            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(
                    if (locale.isNullOrBlank()) "ar" else locale
                )
            )
            val saved = store.readServerUrl()
            // If no URL was saved, the built-in default is used.
            val url = if (saved.isNullOrBlank()) "http://10.47.160.78/zennono/public/index.php/" else saved
            ApiProvider.setBaseUrl(url)
            val t = store.readToken()
            if (!t.isNullOrBlank()) {
                SessionHolder.bearerToken = t
            }
        }
    }
}
