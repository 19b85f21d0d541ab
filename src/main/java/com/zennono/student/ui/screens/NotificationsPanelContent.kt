/*
 * Renders a notifications panel from state the caller owns in MutableState objects. The loading,
 * error and item-list states together decide whether the panel shows a spinner, an error message,
 * an empty message or a scrollable list. Both the header close button and the bottom mark-all-read
 * button hide the panel by writing false to showNotificationsPanel; the bottom button calls
 * onMarkAllRead first. Tapping a row updates notifItems and unreadCount locally, sends a mark-read
 * request it does not wait for, then closes the panel and follows the row's link. Nothing here
 * loads the items; the caller fills these states.
 */
package com.zennono.student.ui.screens

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.zennono.student.data.ApiProvider
import com.zennono.student.ui.theme.BadgeRed
import com.zennono.student.ui.theme.AccentBlue
import com.zennono.student.ui.theme.NavyHeader
import com.zennono.student.ui.theme.TextMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The function reads .value of the caller's states during composition, so any change the caller
 * makes to them recomposes the panel.
 */
@Composable
internal fun NotificationsPanelContent(
    onMarkAllRead: () -> Unit,
    showNotificationsPanel: MutableState<Boolean>,
    notifLoading: MutableState<Boolean>,
    notifErr: MutableState<String?>,
    notifItems: MutableState<List<NotificationRowUi>>,
    scope: CoroutineScope,
    onNavigateFromNotification: (String) -> Unit,
    unreadCount: MutableState<Int>,
    context: Context,
) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = "الإشعارات",
                color = NavyHeader,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            // With no key, remember keeps the lambda built on first composition, which stays bound
            // to the showNotificationsPanel object passed at that time.
            TextButton(onClick = remember { closeNotificationsPanel(showNotificationsPanel) }) {
                Text("إغلاق")
            }
        }
        when {
            // The order of the branches sets priority: loading beats an error, and an error beats
            // the list, so old items are hidden while a reload is running or after it fails.
            notifLoading.value -> {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AccentBlue)
                }
            }
            // The branch condition has just checked for null, so the !! below does not throw
            // within this composition.
            notifErr.value != null -> {
                Text(
                    notifErr.value!!,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
            }
            notifItems.value.isEmpty() -> {
                Text(
                    "لا توجد إشعارات",
                    color = TextMuted,
                    modifier = Modifier.padding(vertical = 20.dp),
                )
            }
            else -> {
                // heightIn caps the list at 320dp, so a long list scrolls inside the panel instead
                // of stretching it.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 320.dp),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                    content = notificationsList(notifItems, scope, onNavigateFromNotification, unreadCount, showNotificationsPanel, context),
                )
            }
        }
        TextButton(
            onClick = remember(onMarkAllRead) { markAllNotificationsRead(onMarkAllRead, showNotificationsPanel) },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        ) {
            Text("تحديد الكل كمقروء")
        }
    }
}

/**
 * Returns a lambda instead of acting directly, so the result can be cached by remember and used as
 * an onClick.
 */
private fun closeNotificationsPanel(showNotificationsPanel: MutableState<Boolean>): () -> Unit =
    { showNotificationsPanel.value = false }

private fun markAllNotificationsRead(
    onMarkAllRead: () -> Unit,
    showNotificationsPanel: MutableState<Boolean>,
): () -> Unit = {
    onMarkAllRead()
    showNotificationsPanel.value = false
}

/**
 * One row per notification, unread ones marked. Opening a row marks it read on the server, lowers
 * the unread count, closes the panel and follows its link: http(s) in a Custom Tab, anything else
 * as an app route.
 */
private fun notificationsList(
    notifItems: MutableState<List<NotificationRowUi>>,
    scope: CoroutineScope,
    onNavigateFromNotification: (String) -> Unit,
    unreadCount: MutableState<Int>,
    showNotificationsPanel: MutableState<Boolean>,
    context: Context,
): LazyListScope.() -> Unit = {
    items(notifItems.value, key = { it.id }) { item ->
        Column(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // Only unread rows change state, so tapping a row that is already read never
                    // lowers the count again.
                    if (!item.read) {
                        // The local update comes first so the dot and bold title disappear at
                        // once; map copies only the row whose id matches and keeps every other row
                        // as is.
                        notifItems.value = notifItems.value.map { if (it.id == item.id) it.copy(read = true) else it }
                        // coerceAtLeast(0) keeps the count from going negative; for example, a
                        // count of 0 with a row still marked unread stays 0 instead of becoming
                        // -1.
                        unreadCount.value = (unreadCount.value - 1).coerceAtLeast(0)
                        scope.launch {
                            // runCatching swallows any failure of the request, so the local read
                            // flag and lowered count remain even if the server is never updated.
                            runCatching {
                                ApiProvider.api.notificationsMarkRead(JsonObject().apply { addProperty("id", item.id) })
                            }
                        }
                    }
                    showNotificationsPanel.value = false
                    val link = item.linkUrl?.trim().orEmpty()
                    if (link.startsWith("http://", ignoreCase = true) || link.startsWith("https://", ignoreCase = true)) {
                        CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(link))
                    } else if (link.isNotEmpty()) {
                        // Any other non-empty string, such as an app route, is passed to the
                        // caller to handle.
                        onNavigateFromNotification(link)
                    }
                }
                .padding(vertical = 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The red dot appears only for unread rows; the title's font weight makes the same
                // distinction.
                if (!item.read) {
                    Box(Modifier.padding(end = 6.dp).size(8.dp).clip(CircleShape).background(BadgeRed))
                }
                Text(
                    item.title,
                    color = NavyHeader,
                    fontWeight = if (item.read) FontWeight.Normal else FontWeight.Bold,
                )
            }
            // Body and date are drawn only when they are not blank, so rows without them are
            // shorter.
            if (item.body.isNotBlank()) Text(item.body, color = TextMuted, fontSize = 13.sp)
            if (item.createdAt.isNotBlank()) Text(item.createdAt, color = TextMuted, fontSize = 11.sp)
        }
    }
}
