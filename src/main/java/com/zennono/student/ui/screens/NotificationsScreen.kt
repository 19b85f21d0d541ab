/*
 * Fetches recent notifications once when the screen enters composition and shows them in a
 * scrolling column. Three remembered state values decide what is drawn: a loading flag, an error
 * message and the raw JSON response. The effect sets loading, fetches, stores either the response
 * or the error text, and then clears loading. The body then shows a spinner, the error, an
 * empty-list message, or a title and body for each item.
 */
package com.zennono.student.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.zennono.student.data.ApiProvider

@Composable
fun NotificationsScreen() {
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    // Kept as raw JSON, and the list is read from its "items" array only while rendering.
    var data by remember { mutableStateOf<JsonObject?>(null) }

    // Keyed on Unit, so it runs once per entry into composition and not on each recomposition.
    LaunchedEffect(Unit) {
        loading = true
        try {
            data = ApiProvider.api.notificationsRecent()
        } catch (e: Exception) {
            // Without a message, the same fallback text as the home panel's is shown.
            err = e.message ?: "تعذّر تحميل الإشعارات"
        }
        // Reached after both success and failure, so the spinner is also replaced when the fetch
        // fails.
        loading = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("الإشعارات", style = MaterialTheme.typography.headlineSmall)
        if (loading) {
            CircularProgressIndicator()
        } else if (err != null) {
            Text(err!!)
        } else {
            val items = data?.getAsJsonArray("items")
            // A missing "items" key and an empty array both lead to the empty-list text.
            if (items == null || items.size() == 0) {
                Text("لا إشعارات")
            } else {
                items.forEach { el ->
                    val o = el.asJsonObject
                    // When jsonOptString yields null, the title falls back to a dash and the body
                    // to empty text.
                    val title = jsonOptString(o, "title") ?: "—"
                    Text(title, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 8.dp))
                    val body = jsonOptString(o, "body") ?: ""
                    Text(body)
                }
            }
        }
    }
}
