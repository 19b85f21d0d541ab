/*
 * Shows a week of online lecture sessions: it loads one week's data for an anchor date, lets the
 * user pick a day, and lists that day's sessions with status badges, countdowns, recording links
 * and a join button. Changing the anchor reloads the week. The reload rebuilds the day tabs, and
 * the tabs decide the selected date, which picks the sessions shown. A one-second tick refreshes
 * the current time, and every time-based decision is made from it, including those in sessionEnded
 * and canJoinSession. Joining asks the server for a link and opens it in a Custom Tab, while
 * joiningId and joinHint carry the request's progress and errors back into the UI.
 */
package com.zennono.student.ui.screens

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.zennono.student.data.ApiProvider
import com.zennono.student.ui.components.DashboardBottomOverlayInset
import com.zennono.student.ui.theme.AccentBlue
import com.zennono.student.ui.theme.NavyHeader
import com.zennono.student.ui.theme.ScreenBackground
import com.zennono.student.ui.theme.TextMuted
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The join window opens this many milliseconds before a session starts: 600,000 ms is 10 minutes.
 */
private const val JOIN_WINDOW_MS = 600_000L

/**
 * Owns all screen state and the network calls, and passes plain values and callbacks down to
 * LectureSessionCard.
 */
@Composable
fun LecturesScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State object rather than a delegated var so the week actions can receive and
    // change it.
    val weekAnchor = remember { mutableStateOf(LocalDate.now()) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<JsonObject?>(null) }
    var joinHint by remember { mutableStateOf<String?>(null) }
    // Zero means no join is in flight, because onJoin rejects session ids of 0 or below.
    var joiningId by remember { mutableStateOf(0) }

    // Keyed on the anchor, so a new week cancels this coroutine and starts a fresh load. If the
    // load fails, data keeps the previous week, but err is checked before data when rendering, so
    // the error is what appears.
    LaunchedEffect(weekAnchor.value) {
        loading = true
        err = null
        joinHint = null
        try {
            data = ApiProvider.api.weekData(weekAnchor.value.format(DateTimeFormatter.ISO_LOCAL_DATE))
        } catch (e: Exception) {
            err = e.message
        }
        loading = false
    }

    val dayTabs = remember(data) { buildDayTabs(data) }
    val selectedDateState = remember { mutableStateOf<String?>(null) }
    var selectedDate by selectedDateState
    // Keeps the current day if the new tabs still contain it, otherwise picks today, otherwise the
    // first tab. For example, moving to next week drops today's key, so the first day of that week
    // becomes selected.
    LaunchedEffect(dayTabs, weekAnchor.value) {
        if (dayTabs.isEmpty()) {
            selectedDate = null
            return@LaunchedEffect
        }
        val currentSelection = selectedDate
        if (currentSelection != null && dayTabs.any { it.dateKey == currentSelection }) {
            return@LaunchedEffect
        }
        val today = LocalDate.now().toString()
        selectedDate = dayTabs.firstOrNull { it.dateKey == today }?.dateKey ?: dayTabs.first().dateKey
    }

    // Ticks every second so countdowns and join availability stay current.
    var tick by remember { mutableLongStateOf(0L) }
    // Keyed on Unit, so the loop runs for as long as the screen stays in composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000L)
            tick++
        }
    }
    // Keyed on tick, so the clock is read again once per second and stays fixed between ticks.
    val nowMs = remember(tick) { System.currentTimeMillis() }

    val sessions = remember(selectedDate, data) {
        val d = data
        val sd = selectedDate
        if (d == null || sd == null) emptyList()
        else parseSessionsForDate(d, sd)
    }

    // Picks the earliest session that has not started yet. An id of 0 or below becomes null, so no
    // card shows a countdown in that case. With sessions starting at now+5 min and now+2 h, only
    // the first one qualifies.
    val nextCountdownSessionId = remember(sessions, nowMs) {
        sessions
            .filter { it.startAtMs > nowMs }
            .minByOrNull { it.startAtMs }
            ?.sessionId
            ?.takeIf { it > 0 }
    }

    // Needs at least two entries in "range", both non-blank after trimming. Otherwise it returns
    // null, and the header falls back to the anchor date in ISO form.
    val rangeLabel = remember(data) {
        val range = data?.getAsJsonArray("range") ?: return@remember null
        if (range.size() < 2) return@remember null
        val a = jsonElementToSafeString(range[0]).trim()
        val b = jsonElementToSafeString(range[1]).trim()
        if (a.isEmpty() || b.isEmpty()) null else "$a  →  $b"
    }

    // Prefers an integer "count" from the response. If that field is absent or not numeric, it
    // sums the array sizes under "byDate". It returns null if neither exists.
    val totalCount = remember(data) {
        val d = data ?: return@remember null
        val c = d.get("count")
        val fromApi = c.takeIf { it != null && !it.isJsonNull && it.isJsonPrimitive }?.let {
            runCatching { it.asJsonPrimitive.asInt }.getOrNull()
        }
        fromApi ?: run {
            val by = d.getAsJsonObject("byDate") ?: return@remember null
            var n = 0
            for (k in by.keySet()) {
                val arr = by.getAsJsonArray(k)
                if (arr != null) n += arr.size()
            }
            n
        }
    }

    val scroll = rememberScrollState()
    // The bottom padding adds the dashboard overlay inset so the last card is not hidden beneath
    // it.
    Column(
        Modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .verticalScroll(scroll)
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp)
            .padding(bottom = 16.dp + DashboardBottomOverlayInset),
    ) {
        WeekScheduleHeaderCard(
            title = "المحاضرات",
            subtitle = "حصص أونلاين — انضمام، تسجيل، ومواعيد مثل بوابة الطالب",
            icon = Icons.Outlined.Videocam,
            countBadge = totalCount,
        )

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 10.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            shadowElevation = 2.dp,
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both week buttons are built from the shared anchor state, so any change they
                // make reruns the load effect above.
                IconButton(onClick = PreviousWeekAction(weekAnchor)) {
                    Icon(Icons.Default.ChevronRight, contentDescription = "الأسبوع السابق", tint = NavyHeader)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("تصفّح الأسابيع", color = TextMuted, fontSize = 12.sp)
                    Text(
                        rangeLabel ?: weekAnchor.value.format(DateTimeFormatter.ISO_LOCAL_DATE),
                        color = NavyHeader,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                IconButton(onClick = NextWeekAction(weekAnchor)) {
                    Icon(Icons.Default.ChevronLeft, contentDescription = "الأسبوع التالي", tint = NavyHeader)
                }
            }
        }

        // Join errors appear above the content and are cleared on each new join attempt or week
        // load.
        joinHint?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }

        when {
            // The order matters: loading, then error, then missing data, then a server "ok" other
            // than true (using its "message" or a generic fallback), then empty tabs. The day
            // strip appears only when all of these pass.
            loading -> Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AccentBlue)
            }
            err != null -> Text(err!!, color = MaterialTheme.colorScheme.error)
            data == null -> Text("لا بيانات", color = TextMuted)
            data?.get("ok")?.asBoolean != true -> {
                val msg = data?.let { jsonOptString(it, "message") } ?: "خطأ"
                Text(msg, color = MaterialTheme.colorScheme.error)
            }
            dayTabs.isEmpty() -> Text("تعذر عرض أيام الأسبوع", color = TextMuted, modifier = Modifier.padding(vertical = 24.dp))
            else -> {
                BoxWithConstraints(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                ) {
                    // Seven day circles with six gaps must fit inside the card's inner width.
                    val surfacePadH = 10.dp
                    val gap = 3.dp
                    // Worked example: at a 360dp max width the inner width is 340dp, and each cell
                    // is (340 − 18) / 7 = 46dp, which gives a 44dp circle. At 280dp the cell is
                    // about 34.6dp, so the circle is raised to the 38dp floor.
                    val innerW = maxWidth - surfacePadH * 2
                    val cell = (innerW - gap * 6) / 7
                    val circleSize = minOf(cell - 2.dp, 60.dp).coerceAtLeast(38.dp)
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(22.dp),
                        color = Color.White,
                        tonalElevation = 0.dp,
                        shadowElevation = 3.dp,
                    ) {
                        // It receives the selection State itself, not its value, so tapping a day
                        // writes selectedDate directly and re-filters the sessions.
                        DayTabRow(
                            gap = gap,
                            dayTabs = dayTabs,
                            circleSize = circleSize,
                            selectedDate = selectedDateState,
                        )
                    }
                }
                if (sessions.isEmpty()) {
                    Text("لا حصص في هذا اليوم", color = TextMuted, modifier = Modifier.padding(vertical = 16.dp))
                } else {
                    sessions.forEachIndexed { i, s ->
                        val showCountdown = s.sessionId > 0 && nextCountdownSessionId == s.sessionId
                        val joining = joiningId == s.sessionId
                        LectureSessionCard(
                            session = s,
                            nowMs = nowMs,
                            showCountdown = showCountdown,
                            joining = joining,
                            onJoin = {
                                if (s.sessionId <= 0) return@LectureSessionCard
                                scope.launch {
                                    // Setting joiningId first makes the matching card show a
                                    // spinner and disables its button until the request finishes.
                                    joiningId = s.sessionId
                                    joinHint = null
                                    try {
                                        val j = ApiProvider.api.joinSession(s.sessionId)
                                        val ok = j.get("ok")?.asBoolean == true
                                        if (ok) {
                                            // A successful reply still needs a non-blank
                                            // "join_url". Without one, the user sees a hint
                                            // instead of a browser.
                                            val url = j.get("join_url")?.asString?.trim().orEmpty()
                                            if (url.isNotEmpty()) {
                                                CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
                                            } else joinHint = "لم يُرجع الخادم رابطاً للانضمام"
                                        } else {
                                            joinHint = jsonOptString(j, "message") ?: "تعذّر الانضمام"
                                        }
                                    } catch (e: Exception) {
                                        joinHint = e.message ?: "خطأ"
                                    }
                                    // Runs after both success and caught failures, which
                                    // re-enables the button.
                                    joiningId = 0
                                }
                            },
                            onOpenRecording = { url ->
                                runCatching {
                                    // runCatching drops any failure to parse or launch the
                                    // recording link, so nothing is shown to the user.
                                    CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
                                }
                            },
                        )
                        // Spacing goes only between cards, not after the last one.
                        if (i < sessions.lastIndex) Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
    }
}

/**
 * Renders one session: a status badge, the shared SessionCard body, an optional countdown, an
 * optional recording link and, for online sessions, the join button. All time logic uses the nowMs
 * passed in, so it refreshes on every tick.
 */
@Composable
private fun LectureSessionCard(
    session: SessionUi,
    nowMs: Long,
    showCountdown: Boolean,
    joining: Boolean,
    onJoin: () -> Unit,
    onOpenRecording: (String) -> Unit,
) {
    val ended = sessionEnded(session, nowMs)
    val canJoin = canJoinSession(session, nowMs)
    // In progress means not ended, a known start that has passed, and either no end time or an end
    // that has not passed. A session with no start time falls through to the upcoming badge.
    val inProgress = !ended && session.startAtMs > 0 && nowMs >= session.startAtMs &&
        (session.endAtMs <= 0L || nowMs <= session.endAtMs)
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            val bg = when {
                ended -> Color(0xFFEEEEEE)
                inProgress -> Color(0xFFE8F5E9)
                else -> Color(0xFFFFF3E0)
            }
            val fg = when {
                ended -> Color(0xFF616161)
                inProgress -> Color(0xFF2E7D32)
                else -> Color(0xFFE65100)
            }
            Surface(shape = RoundedCornerShape(8.dp), color = bg) {
                Text(
                    when {
                        ended -> "انتهت الحصة"
                        inProgress -> "جارية الآن"
                        else -> "قادمة"
                    },
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    fontSize = 11.sp,
                    color = fg,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        SessionCard(session)
        // For example, 3725 seconds left gives h=1, m=2, s=5, and the hour form of the label is
        // used. Once hours reach zero, the hour part is dropped, and then the minutes.
        if (showCountdown && !ended && session.startAtMs > nowMs) {
            val diffSec = ((session.startAtMs - nowMs) / 1000L).coerceAtLeast(0L)
            val h = diffSec / 3600L
            val m = (diffSec % 3600L) / 60L
            val s = diffSec % 60L
            val label = when {
                h > 0 -> "يبدأ بعد $h س $m د $s ث"
                m > 0 -> "يبدأ بعد $m د $s ث"
                else -> "يبدأ بعد $s ث"
            }
            Text(
                label,
                color = AccentBlue,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // The recording button appears only when the URL is non-blank.
        session.recordingUrl?.takeIf { it.isNotBlank() }?.let { url ->
            TextButton(onClick = { onOpenRecording(url) }, modifier = Modifier.padding(top = 4.dp)) {
                recordingButtonLabel()
            }
        }
        // The join button needs an online session with a positive id, the same ids onJoin accepts.
        if (session.isOnline) {
            if (session.sessionId > 0) {
                Spacer(Modifier.height(8.dp))
                // canJoinSession ignores the server status, so the ended check here also disables
                // sessions marked finished before their end time.
                val canPress = !joining && canJoin && !ended
                Button(
                    onClick = onJoin,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canPress,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32)),
                ) {
                    if (joining) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text("انضم للحصة")
                    }
                }
                // The explanation shows while the button is disabled for timing reasons: more than
                // ten minutes before start, or with no start time at all. It does not show during
                // a join or after the session ends.
                if (!canJoin && !ended) {
                    Text(
                        "زر الانضمام يظهر قبل بدء الحصة بعشر دقائق وحتى انتهائها (مثل المنصة).",
                        color = TextMuted,
                        fontSize = 11.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
    }
}

/**
 * Called inside the TextButton's content, so the icon, gap and text are laid out in that button's
 * row.
 */
@Composable
private fun recordingButtonLabel() {
    Icon(Icons.Outlined.Videocam, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.size(6.dp))
    Text("مشاهدة التسجيل")
}

/**
 * A status of finished, ended or done, in any letter case, ends the session at once. Otherwise it
 * ends only when a positive end time has passed. A null status falls through to that time check.
 */
internal fun sessionEnded(session: SessionUi, nowMs: Long): Boolean {
    val st = session.status?.lowercase(Locale.ROOT).orEmpty()
    if (st in listOf("finished", "ended", "done")) return true
    return session.endAtMs > 0L && nowMs > session.endAtMs
}

/**
 * Start at 10:00 opens joining at 09:50, and it stays open until a positive end time passes or
 * indefinitely if there is none. Offline sessions, ids of 0 or below, and a missing start time are
 * never joinable.
 */
internal fun canJoinSession(session: SessionUi, nowMs: Long): Boolean {
    if (!session.isOnline || session.sessionId <= 0) return false
    if (session.startAtMs <= 0L) return false
    if (nowMs < session.startAtMs - JOIN_WINDOW_MS) return false
    if (session.endAtMs > 0L && nowMs > session.endAtMs) return false
    return true
}
