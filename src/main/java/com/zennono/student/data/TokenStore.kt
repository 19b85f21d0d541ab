/*
 * Persists the bearer token, server base URL and locale tag as strings in the shared preferences
 * DataStore. The two flows follow stored values over time, while the read functions take only the
 * first emission as a one-shot snapshot. Each save overwrites one key and leaves the other keys
 * untouched.
 */
package com.zennono.student.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's one Preferences DataStore: token, server URL and locale. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "student_settings")

class TokenStore(private val context: Context) {

    // All three keys share one DataStore file, so their names must stay distinct.
    private val tokenKey = stringPreferencesKey("bearer_token")
    private val serverUrlKey = stringPreferencesKey("server_base_url")
    private val localeKey = stringPreferencesKey("app_locale")

    // Maps the whole preferences snapshot, so any edit, even to the locale, re-emits, possibly
    // repeating the same token or null.
    val tokenFlow: Flow<String?> = context.dataStore.data.map { it[tokenKey] }

    val serverUrlFlow: Flow<String?> = context.dataStore.data.map { it[serverUrlKey] }

    // first() suspends until the store has loaded from disk, then cancels collection.
    suspend fun readServerUrl(): String? =
        context.dataStore.data.map { it[serverUrlKey] }.first()

    // Raw stored locale tag, or null if none has been saved.
    suspend fun readLocale(): String? =
        context.dataStore.data.map { it[localeKey] }.first()

    suspend fun saveLocale(localeTag: String) {
        context.dataStore.edit { it[localeKey] = localeTag }
    }

    suspend fun readToken(): String? =
        context.dataStore.data.map { it[tokenKey] }.first()

    suspend fun saveServerUrl(url: String) {
        context.dataStore.edit { it[serverUrlKey] = url }
    }

    suspend fun saveToken(token: String) {
        context.dataStore.edit { it[tokenKey] = token }
    }

    // Removes only the token; the server URL and locale are kept.
    suspend fun clear() {
        context.dataStore.edit { it.remove(tokenKey) }
    }
}
