package com.zennono.student.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zennono.student.ui.theme.accentBlue
import com.zennono.student.ui.theme.navyHeader
import com.zennono.student.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun NotificationsPanelContent(
    onNotifications: () -> Unit,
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
                color = navyHeader,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            // `remember` has no keys, so the handler is built once and keeps the
            // `showNotificationsPanel` passed on first composition.
            TextButton(onClick = remember { closeNotificationsPanel(showNotificationsPanel) }) {
                Text("إغلاق")
            }
        }
        when {
            // Branch order sets priority: loading hides any error or items, and an error hides the
            // list, so a stale list never shows beside a spinner or an error.
            notifLoading.value -> {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = accentBlue)
                }
            }
            // The `!!` rests on this branch's null check and on the state not changing between the
            // check and the read in the same composition.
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
                    color = textMuted,
                    modifier = Modifier.padding(vertical = 20.dp),
                )
            }
            else -> {
                // The 320dp cap lets a long list scroll inside the panel and keeps the mark-all
                // button below it on screen.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 320.dp),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                    content = notificationsList(notifItems, scope, onNavigateFromNotification, unreadCount, showNotificationsPanel, context),
                )
            }
        }
        // Sits outside the `when`, so it shows while loading, on error and when empty too.
        TextButton(
            onClick = remember(onNotifications) { markAllNotificationsRead(onNotifications, showNotificationsPanel) },
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        ) {
            Text("تحديد الكل كمقروء")
        }
    }
}
