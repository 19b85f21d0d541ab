/*
 * Builds the home dashboard from three fetches made once, on first composition: the week's data
 * for today, the unread-notification count and the school's events. Today's sessions are parsed
 * from the week data and paired with their raw JSON objects. pickSession chooses the ongoing or
 * next session, and the screen finds its card by identity in that list. The bell sets a flag that
 * opens an overlay, and a second effect keyed on that flag loads recent notifications. The badge,
 * the overlay and the panel share the same remembered MutableState holders, so marking all read
 * updates the badge and the list together.
 */
package com.zennono.student.ui.screens

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Translate
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.zennono.student.data.ApiProvider
import com.zennono.student.data.SchoolEventItem
import com.zennono.student.data.SchoolEventsRepository
import com.zennono.student.ui.AppViewModel
import com.zennono.student.ui.components.DashboardBottomOverlayInset
import com.zennono.student.ui.theme.AccentBlue
import com.zennono.student.ui.theme.BadgeRed
import com.zennono.student.ui.theme.NavyHeader
import com.zennono.student.ui.theme.ScreenBackground
import com.zennono.student.ui.theme.TextMuted
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * Home: today's featured session, the shortcuts, the notifications bell with its panel, and the
 * school's events.
 */
@Composable
fun HomeScreen(vm: AppViewModel, onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Fixed at first composition as LocalDate's ISO string, so it keeps that day if the screen
    // stays open past midnight. The same string is both the weekData argument and the byDate key.
    val today = remember { LocalDate.now().toString() }
    var weekData by remember { mutableStateOf<JsonObject?>(null) }
    var events by remember { mutableStateOf<List<SchoolEventItem>>(emptyList()) }
    // Kept as MutableState objects rather than delegated vars, so NotificationsPanelContent
    // receives the holders themselves and not snapshot values.
    val unreadCount = remember { mutableStateOf(0) }
    val showPanel = remember { mutableStateOf(false) }
    val notifLoading = remember { mutableStateOf(false) }
    val notifErr = remember { mutableStateOf<String?>(null) }
    val notifItems = remember { mutableStateOf<List<NotificationRowUi>>(emptyList()) }

    // Runs once per entry into composition. The calls run one after another, so a slow week
    // request also delays the badge and the events. The first two are wrapped, so a failure leaves
    // no week data and an unread count of 0.
    LaunchedEffect(Unit) {
        weekData = runCatching { ApiProvider.api.weekData(today) }.getOrNull()
        // A failed poll or a missing "unread_count" key both give 0, which hides the badge.
        unreadCount.value = runCatching { ApiProvider.api.notificationsPoll() }.getOrNull()
            ?.get("unread_count")?.asInt ?: 0
        events = SchoolEventsRepository.fetchEvents()
    }
    // Keyed on the panel flag, so it restarts on every open and close. On close it returns at
    // once; on open it reloads the list.
    LaunchedEffect(showPanel.value) {
        if (!showPanel.value) return@LaunchedEffect
        notifLoading.value = true
        // Clears the previous error, so a retry that succeeds no longer shows it.
        notifErr.value = null
        try {
            // A response without "items" yields an empty list. Each item must have "id": an item
            // without it throws, and the catch turns that into the panel's error. The other fields
            // default to an empty string, a null link or unread.
            notifItems.value = ApiProvider.api.notificationsRecent().getAsJsonArray("items")?.toList().orEmpty().map { el ->
                val o = el.asJsonObject
                NotificationRowUi(
                    id = o.get("id").asInt,
                    title = jsonOptString(o, "title").orEmpty(),
                    body = jsonOptString(o, "body").orEmpty(),
                    linkUrl = jsonOptString(o, "link"),
                    read = o.get("read")?.asBoolean == true,
                    createdAt = jsonOptString(o, "created_at").orEmpty(),
                )
            }
        } catch (e: Exception) {
            // A fixed message is used when the exception carries none.
            notifErr.value = e.message ?: "تعذّر تحميل الإشعارات"
        }
        // Reached after both success and failure, so the loading flag is cleared either way.
        notifLoading.value = false
    }

    // Today's sessions, each with the server's object it was parsed from.
    val todaySessions = remember(weekData) {
        val d = weekData ?: return@remember emptyList()
        // Reads byDate[today], keeps only object elements, and pairs them by position with
        // parseSessionsForDate's result for the same date. zip stops at the shorter list.
        val raw = d.getAsJsonObject("byDate")?.getAsJsonArray(today)?.toList().orEmpty().filter { it.isJsonObject }.map { it.asJsonObject }
        raw.zip(parseSessionsForDate(d, today))
    }
    // Recomputed against the clock only when the session list changes. A session that starts or
    // ends while the screen stays open does not change the heading until the week data changes.
    val pick = remember(todaySessions) { pickSession(todaySessions, System.currentTimeMillis()) }
    // Not remembered, so the list and its lambdas are rebuilt on every recomposition. The two
    // language shortcuts pass a locale tag to setAppLocale.
    val shortcuts = listOf(
        CircleNavItem("المكتبة", Icons.AutoMirrored.Outlined.LibraryBooks) { onNavigate("library") },
        CircleNavItem("الإشعارات", Icons.Outlined.Notifications) { onNavigate("notifications") },
        CircleNavItem("العربية", Icons.Outlined.Translate) { vm.setAppLocale("ar") },
        CircleNavItem("English", Icons.Outlined.Language) { vm.setAppLocale("en") },
        CircleNavItem("تسجيل الخروج", Icons.AutoMirrored.Outlined.Logout) { vm.logout() },
    )

    // A Box, so the notifications overlay can be drawn over the scrolling column.
    Box(Modifier.fillMaxSize()) {
        // The bottom padding adds DashboardBottomOverlayInset, so the last event card can scroll
        // clear of the bottom bar that StudentRoot overlays.
        Column(
            Modifier
                .fillMaxSize()
                .background(ScreenBackground)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 12.dp)
                .padding(bottom = 16.dp + DashboardBottomOverlayInset),
        ) {
            Box {
                WeekScheduleHeaderCard(title = "الرئيسية", subtitle = today, icon = Icons.Outlined.Home)
                // The tap only sets the flag; the LaunchedEffect keyed on it does the loading.
                IconButton(onClick = { showPanel.value = true }, modifier = Modifier.align(Alignment.TopEnd)) {
                    Icon(Icons.Outlined.Notifications, contentDescription = "جرس الإشعارات", tint = NavyHeader)
                    if (unreadCount.value > 0) {
                        // Shown only while the count is above 0, and the number is printed as is,
                        // with no cap.
                        Surface(shape = CircleShape, color = BadgeRed, modifier = Modifier.offset(x = 10.dp, y = (-10).dp)) {
                            Text("${unreadCount.value}", color = Color.White, fontSize = 10.sp, modifier = Modifier.padding(horizontal = 5.dp))
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(bottom = 14.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                shortcuts.forEach { CircleNavButton(it) }
            }
            Text(
                when (pick.kind) {
                    SessionPickKind.ONGOING -> "جارية الآن"
                    SessionPickKind.UPCOMING -> "الحصة القادمة"
                    SessionPickKind.NONE -> "لا حصص متبقية اليوم"
                },
                color = NavyHeader,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // Matches the pick's pair by reference (===) on the JSON object, which is why each
            // SessionUi is kept with its source object. A null session matches nothing, so no card
            // is drawn.
            todaySessions.firstOrNull { it.first === pick.session }?.let { SessionCard(it.second) }
            if (events.isNotEmpty()) {
                Text("فعاليات المدرسة", color = NavyHeader, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 16.dp, bottom = 8.dp))
            }
            // Events keep fetchEvents' order. A tap opens the first non-null of link, video and
            // image URL in a Custom Tab. An event with none of them does nothing.
            events.forEach { ev ->
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 10.dp)
                        .clickable {
                            (ev.linkUrl ?: ev.videoUrl ?: ev.imageUrl)?.let {
                                CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(it))
                            }
                        },
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) {
                    Column(Modifier.padding(14.dp)) {
                        Text(ev.title, color = NavyHeader, fontWeight = FontWeight.SemiBold)
                        // A blank subtitle is dropped, so a title-only event renders as a single
                        // line.
                        if (ev.subtitle.isNotBlank()) Text(ev.subtitle, color = TextMuted, fontSize = 12.sp)
                    }
                }
            }
        }
        // Drawn last in the Box, so it covers the column. Tapping the dimmed backdrop closes the
        // panel.
        if (showPanel.value) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f))
                    .clickable { showPanel.value = false },
                contentAlignment = Alignment.TopCenter,
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(16.dp).clickable(enabled = false) {},
                    shape = RoundedCornerShape(22.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) {
                    // onMarkAllRead zeroes the badge and marks every item read locally first. It
                    // then sends {"all": true} in the screen's scope. runCatching swallows a
                    // failed request, and the local read state is not rolled back.
                    NotificationsPanelContent(
                        onMarkAllRead = {
                            unreadCount.value = 0
                            notifItems.value = notifItems.value.map { it.copy(read = true) }
                            scope.launch {
                                runCatching {
                                    ApiProvider.api.notificationsMarkRead(JsonObject().apply { addProperty("all", true) })
                                }
                            }
                        },
                        showNotificationsPanel = showPanel,
                        notifLoading = notifLoading,
                        notifErr = notifErr,
                        notifItems = notifItems,
                        scope = scope,
                        onNavigateFromNotification = onNavigate,
                        unreadCount = unreadCount,
                        context = context,
                    )
                }
            }
        }
    }
}

/** ONGOING: started and not ended; else UPCOMING: the next to start; else NONE. */
internal fun pickSession(sessions: List<Pair<JsonObject, SessionUi>>, nowMs: Long): SessionPick {
    // "in 1..nowMs" rules out a start of 0 or less, so a session without a parsed start is never
    // ongoing. The end bound is exclusive: at nowMs 1000, a session from 900 to 1000 is not
    // ongoing.
    sessions.firstOrNull { (_, s) -> s.startAtMs in 1..nowMs && nowMs < s.endAtMs }
        ?.let { return SessionPick(SessionPickKind.ONGOING, it.first) }
    // Among sessions starting strictly after now, the earliest wins whatever its position in the
    // list, and ties keep the first. For example, at nowMs 1000 the starts 3000 and 2000 pick the
    // 2000 one.
    sessions.filter { it.second.startAtMs > nowMs }.minByOrNull { it.second.startAtMs }
        ?.let { return SessionPick(SessionPickKind.UPCOMING, it.first) }
    // Also the result for an empty list, and when every session has already started or ended.
    return SessionPick(SessionPickKind.NONE, null)
}

/**
 * One shortcut: a 48 dp tinted circle holding the icon, with its label below. clickable comes
 * before padding, so the padding is part of the tap target.
 */
@Composable
private fun CircleNavButton(item: CircleNavItem) {
    Column(
        Modifier.clickable(onClick = item.onClick).padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(shape = CircleShape, color = AccentBlue.copy(alpha = 0.12f), modifier = Modifier.size(48.dp)) {
            Icon(item.icon, contentDescription = null, tint = AccentBlue, modifier = Modifier.padding(12.dp))
        }
        Text(item.label, color = NavyHeader, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
