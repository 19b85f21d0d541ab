/*
 * Helpers shared by the weekly schedule screens, which turn a Gson `JsonObject` payload into day
 * tabs and session rows and draw them with Compose. `buildDayTabs` makes one `DayTab` per day,
 * taken either from the inclusive "range" pair or from the keys of "byDate". A tab's `dateKey` is
 * later passed to `parseSessionsForDate`, which reads that key's array under "byDate" into
 * `SessionUi` values. `formatTimeRange` builds the display text for each row and
 * `parseSessionInstantMillis` turns its times into epoch millis. `WeekScheduleHeaderCard`,
 * `DayCircle` and `SessionCard` render the results. Nothing is cached between calls, so every
 * parse creates its own formatters.
 */
package com.zennono.student.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennono.student.ui.theme.AccentBlue
import com.zennono.student.ui.theme.AccentBlueDark
import com.zennono.student.ui.theme.NavyHeader
import com.zennono.student.ui.theme.TextMuted

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Reads a JSON primitive as text, so a number or boolean comes back as its string form (5 becomes
 * "5"). A missing key, JsonNull, an object or an array all give null, which callers use to choose
 * a fallback with `?:`.
 */
fun jsonOptString(o: JsonObject, key: String): String? {
    val e = o.get(key) ?: return null
    if (e.isJsonNull) return null
    return if (e.isJsonPrimitive) e.asString else null
}

/** نص العنصر كما هو؛ فارغ عند null أو JsonNull */
fun jsonElementToSafeString(el: JsonElement?): String {
    if (el == null || el.isJsonNull) return ""
    // Objects and arrays are not rejected here as they are in jsonOptString; they come back as
    // their serialized JSON, so the array [1,2] yields "[1,2]".
    return if (el.isJsonPrimitive) el.asString else el.toString().trim(*charArrayOf())
}

/**
 * Full-width header card with a gradient background, a round icon at the start and a centered text
 * column. The subtitle line appears only when it is non-blank. The count line appears for any
 * non-negative count, so 0 is shown as "0" while null or a negative value hides the line.
 */
@Composable
fun WeekScheduleHeaderCard(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    icon: ImageVector = Icons.Outlined.CalendarMonth,
    /** عدد الحصص في الأسبوع المحدد — يظهر كشارة تحت العنوان */
    countBadge: Int? = null,
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 14.dp),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        // The gradient end point is given in pixels (280 by 100), not relative to the card. On a
        // wider card the last colour simply continues past that point, because linear gradients
        // clamp by default.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color(0xFFEEF2FF),
                            Color.White,
                            Color(0xFFE8F4FC),
                        ),
                        start = Offset(0f, 0f),
                        end = Offset(280f, 100f),
                    ),
                )
                .padding(horizontal = 18.dp, vertical = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // توسيط العنوان: صف كامل العرض + مركز
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Surface(
                    modifier = Modifier.size(48.dp),
                    shape = CircleShape,
                    color = AccentBlue.copy(alpha = 0.12f),
                ) {
                    Icon(
                        icon,
                        contentDescription = null,
                        tint = AccentBlue,
                        modifier = Modifier.padding(12.dp).fillMaxSize(),
                    )
                }
                Spacer(Modifier.width(14.dp))
                // The weight makes the column take all width left after the icon and spacer, so
                // the text is centered in that remaining space and not across the whole card.
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = title,
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.titleLarge,
                        color = NavyHeader,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                        fontSize = 22.sp,
                        lineHeight = 28.sp,
                    )
                    if (!subtitle.isNullOrBlank()) {
                        Text(
                            text = subtitle,
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            style = MaterialTheme.typography.bodySmall,
                            color = TextMuted,
                            textAlign = TextAlign.Center,
                            fontSize = 12.sp,
                        )
                    }
                    if (countBadge != null && countBadge >= 0) {
                        Text(
                            text = "إجمالي الحصص في هذا الأسبوع: $countBadge",
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = AccentBlue,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Round, clickable day chip showing the weekday name, the day number and the month label. Any
 * diameter below 58dp switches to compact mode: a 56dp circle gets smaller fonts, padding and
 * shadow, while the default 86dp uses the full sizes.
 */
@Composable
fun DayCircle(
    tab: DayTab,
    selected: Boolean,
    onClick: () -> Unit,
    /** قطر الدائرة بالـdp */
    circleSize: Dp = 86.dp,
) {
    val compact = circleSize < 58.dp
    val elevation = when {
        selected -> if (compact) 6.dp else 10.dp
        else -> if (compact) 2.dp else 3.dp
    }
    val ringColor = if (selected) AccentBlue.copy(alpha = 0.45f) else AccentBlue.copy(alpha = 0.12f)

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Shadow is applied before clip so it is drawn outside the circle. Clickable comes after
        // clip, which confines the touch ripple to the circular shape.
        Box(
            modifier = Modifier
                .size(circleSize)
                .shadow(elevation, CircleShape, spotColor = ringColor)
                .clip(CircleShape)
                .border(
                    width = if (selected) 0.dp else if (tab.isToday) 2.dp else 1.dp,
                    color = when {
                        // The selected chip has no border because its blue gradient fill already
                        // sets it apart. Today gets a 2dp green ring and every other day a 1dp
                        // grey ring.
                        selected -> Color.Transparent
                        tab.isToday -> Color(0xFF22C55E)
                        else -> Color(0xFFE2E8F0)
                    },
                    shape = CircleShape,
                )
                .background(
                    if (selected) {
                        Brush.linearGradient(
                            colors = listOf(AccentBlue, AccentBlueDark),
                            start = Offset(0f, 0f),
                            end = Offset(120f, 140f),
                        )
                    } else {
                        Brush.verticalGradient(
                            listOf(Color.White, Color(0xFFF1F5F9)),
                        )
                    },
                    shape = CircleShape,
                )
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier.padding(horizontal = if (compact) 4.dp else 8.dp, vertical = if (compact) 4.dp else 7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = tab.dayNameAr,
                    fontWeight = FontWeight.SemiBold,
                    color = if (selected) Color.White.copy(alpha = 0.92f) else TextMuted,
                    textAlign = TextAlign.Center,
                    fontSize = if (compact) 8.sp else 10.sp,
                    lineHeight = if (compact) 10.sp else 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(if (compact) 2.dp else 3.dp))
                Text(
                    text = tab.dayNumber.toString(),
                    fontWeight = FontWeight.Bold,
                    color = if (selected) Color.White else NavyHeader,
                    textAlign = TextAlign.Center,
                    fontSize = if (compact) 14.sp else 20.sp,
                    lineHeight = if (compact) 16.sp else 22.sp,
                )
                Spacer(Modifier.height(if (compact) 1.dp else 2.dp))
                Text(
                    text = tab.monthLabel,
                    fontWeight = FontWeight.Medium,
                    color = if (selected) Color.White.copy(alpha = 0.9f) else NavyHeader.copy(alpha = 0.55f),
                    textAlign = TextAlign.Center,
                    fontSize = if (compact) 7.sp else 9.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(if (compact) 5.dp else 8.dp))
        // This slot is always reserved, even when no dot is drawn, so chips for today and other
        // days keep the same total height and line up in a row. The dot is white on a selected
        // today chip so it stays visible.
        Box(Modifier.size(if (compact) 6.dp else 8.dp), contentAlignment = Alignment.Center) {
            if (tab.isToday) {
                Box(
                    Modifier
                        .size(if (compact) 5.dp else 7.dp)
                        .clip(CircleShape)
                        .background(if (selected) Color.White else Color(0xFF22C55E)),
                )
            }
        }
    }
}

/**
 * Card for one session. The top row holds the time chip at the start and the mode chip at the end.
 * Below it come the subject (at most two lines), the teacher row, and the location.
 */
@Composable
fun SessionCard(session: SessionUi) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Column(
            Modifier.padding(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = AccentBlue.copy(alpha = 0.1f),
                ) {
                    SessionCardLeadingBadge(session)
                }
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = if (session.isOnline) Color(0xFFE3F2FD) else Color(0xFFE8F5E9),
                ) {
                    SessionCardStatusBadge(session)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                session.subject,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = NavyHeader,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontSize = 16.sp,
            )
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Outlined.Person, contentDescription = null, tint = TextMuted, modifier = Modifier.size(18.dp))
                Text(
                    session.teacher.ifBlank { "" },
                    color = TextMuted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 13.sp,
                )
            }
            // The location is hidden for online sessions even when the payload carries one, and it
            // is also hidden when it is null or blank.
            if (!session.location.isNullOrBlank() && !session.isOnline) {
                Spacer(Modifier.height(6.dp))
                Text(
                    session.location ?: "",
                    color = TextMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/** Light-blue chip at the card's start: the session's time range. */
@Composable
private fun SessionCardLeadingBadge(session: SessionUi) {
    Text(
        session.timeRange,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = AccentBlue,
        fontWeight = FontWeight.SemiBold,
        fontSize = 12.sp,
    )
}

/** Chip at the card's end: online (blue) or in person (green). */
@Composable
private fun SessionCardStatusBadge(session: SessionUi) {
    Text(
        if (session.isOnline) "أونلاين" else "حضوري",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = if (session.isOnline) Color(0xFF1565C0) else Color(0xFF2E7D32),
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
    )
}

/**
 * Returns no tabs when data is null or when the boolean gate read first is not exactly true, so a
 * missing or false flag yields an empty list.
 */
fun buildDayTabs(data: JsonObject?): List<DayTab> {
    if (data == null || data[""]?.asBoolean != true) return emptyList()
    // Locale and formatter creation are wrapped in runCatching. A failure falls back to the
    // default locale, or leaves a formatter null so that the numeric or list fallbacks further
    // down are used.
    val ar = runCatching { Locale.forLanguageTag("") }.getOrElse { Locale.getDefault() }
    val dayFmt = runCatching { DateTimeFormatter.ofPattern("EEEE", ar) }.getOrNull()
    val monthFmt = runCatching { DateTimeFormatter.ofPattern("", ar) }.getOrNull()

    // This branch needs an array with at least two entries, whose first two must parse as ISO
    // dates in order. It emits one tab per day, both ends included, so a Saturday-to-Friday range
    // gives seven tabs. A missing, short, unparseable or reversed range falls through to the
    // "byDate" keys.
    data.getAsJsonArray("range")?.takeIf { it.size() >= 2 }?.let { arr ->
        val fromStr = jsonElementToSafeString(arr[0]).trim()
        val toStr = jsonElementToSafeString(arr[1]).trim()
        val from = runCatching { LocalDate.parse(fromStr) }.getOrNull()
        val to = runCatching { LocalDate.parse(toStr) }.getOrNull()
        if (from != null && to != null && !to.isBefore(from)) {
            val today = LocalDate.now()
            val out = ArrayList<DayTab>(16)
            var d: LocalDate = from
            while (!d.isAfter(to)) {
                out += DayTab(
                    dateKey = d.toString(),
                    dayNameAr = dayNameForDate(d, dayFmt),
                    dayNumber = d.dayOfMonth,
                    monthLabel = monthFmt?.let { runCatching { d.format(it) }.getOrNull() } ?: d.monthValue.toString(),
                    isToday = d == today,
                )
                d = d.plusDays(1)
            }
            return out
        }
    }

    // Keys are sorted as strings, which orders yyyy-MM-dd keys by date. A key that fails to parse
    // still gets a tab, with the raw key as both date key and day name, day number 0, an empty
    // month label and isToday false, so its sessions can still be selected. "Today" uses
    // LocalDate.now() in the system time zone.
    val byDate = data.getAsJsonObject("byDate") ?: return emptyList()
    val keys = byDate.keySet().sorted()
    val today = LocalDate.now()
    return keys.map { dateKey ->
        runCatching {
            val ld = LocalDate.parse(dateKey)
            DayTab(dateKey, dayNameForDate(ld, dayFmt), ld.dayOfMonth, monthFmt?.let { runCatching { ld.format(it) }.getOrNull() } ?: ld.monthValue.toString(), ld == today)
        }.getOrElse {
            DayTab(dateKey, dateKey, 0, "", false)
        }
    }
}

/**
 * Uses the locale formatter when it exists and succeeds, and otherwise takes the built-in name for
 * the ISO day-of-week number.
 */
private fun dayNameForDate(ld: LocalDate, dayFmt: DateTimeFormatter?): String {
    return if (dayFmt != null) {
        runCatching { ld.format(dayFmt) }.getOrElse { fallbackDayNameFromIso(ld.dayOfWeek.value) }
    } else {
        fallbackDayNameFromIso(ld.dayOfWeek.value)
    }
}

private fun fallbackDayNameFromIso(dayOfWeekValue: Int): String {
    // 1..7 = Monday..Sunday (java.time)
    val names = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )
    // ISO numbers run from Monday as 1 to Sunday as 7. Sunday maps to index 0 and Monday to
    // Saturday keep 1 to 6, so the list is in Sunday-first order. The coerceIn call and the
    // getOrElse fallback keep any out-of-range input from throwing.
    val idx = when (dayOfWeekValue) {
        7 -> 0 // Sunday
        else -> dayOfWeekValue.coerceIn(1, 6)
    }
    return names.getOrElse(idx) { "" }
}

/**
 * Reads the session array stored under dateKey inside "byDate" and skips entries that are not
 * objects. A missing "byDate" or a missing key gives an empty list, so a tab with no sessions
 * shows nothing instead of failing.
 */
fun parseSessionsForDate(data: JsonObject, dateKey: String): List<SessionUi> {
    val root = data.getAsJsonObject("byDate") ?: return emptyList()
    val arr = root.getAsJsonArray(dateKey) ?: return emptyList()
    val out = ArrayList<SessionUi>(arr.size())
    for (el in arr) {
        if (!el.isJsonObject) continue
        val o = el.asJsonObject
        val s = jsonOptString(o, "subject_name_ar")
        // A blank Arabic subject trims to empty and turns into null, which moves on to the English
        // name. For example, a name of spaces followed by a missing English name ends as "".
        val sub = s?.trim()?.ifEmpty { null }
            ?: jsonOptString(o, "subject_name_en")?.trim()
            ?: ""
        val teacher = jsonOptString(o, "teacher_name")?.trim() ?: ""
        val start = jsonOptString(o, "start_at")
        val end = jsonOptString(o, "end_at")
        // The mode is lowercased before the comparison, so "Online" and "ONLINE" also mark the
        // session as online. A missing mode counts as in person.
        val mode = jsonOptString(o, "delivery_mode")?.lowercase(Locale.getDefault()) ?: ""
        val isOnline = mode == "online"
        val loc = jsonOptString(o, "location")?.trim()?.ifEmpty { null }
        val sid = parseSessionId(o)
        // The recording link is taken from "recording_url" when that field is non-blank, and
        // otherwise from "teams_recording_url".
        val rec = jsonOptString(o, "recording_url")?.trim()?.ifEmpty { null }
            ?: jsonOptString(o, "teams_recording_url")?.trim()?.ifEmpty { null }
        val joinUrl = jsonOptString(o, "teams_join_url")?.trim()?.ifEmpty { null }
        val st = jsonOptString(o, "status")?.trim()
        // Both instants receive session_date so that a time given without a date can still be
        // anchored to the session's day.
        val startMs = parseSessionInstantMillis(start, jsonOptString(o, "session_date"))
        val endMs = parseSessionInstantMillis(end, jsonOptString(o, "session_date"))
        out += SessionUi(
            subject = sub,
            teacher = teacher,
            timeRange = formatTimeRange(start, end),
            isOnline = isOnline,
            location = loc,
            sessionId = sid,
            teamsJoinUrl = joinUrl,
            recordingUrl = rec,
            status = st,
            startAtMs = startMs,
            endAtMs = endMs,
        )
    }
    return out
}

/**
 * Reads the id as an Int when it is a numeric primitive. A missing, JsonNull or non-numeric value
 * gives 0.
 */
private fun parseSessionId(o: JsonObject): Int {
    val e = o.get("") ?: return 0
    if (e.isJsonNull) return 0
    val p = e.asJsonPrimitive
    return runCatching { if (p.isNumber) p.asInt else 0 }.getOrDefault(0)
}

/**
 * Tries the three patterns in order and returns the first match as epoch millis, read in the
 * device's default time zone. A value like "09:30" fails all three alone, so it is joined to
 * session_date and the second pattern matches the combined text. Anything that never parses
 * returns 0.
 */
private fun parseSessionInstantMillis(at: String?, sessionDate: String?): Long {
    if (at.isNullOrBlank()) return 0L
    // New SimpleDateFormat instances are created on every call because that class is not
    // thread-safe and must not be shared across threads.
    val fmts = listOf(
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US),
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US),
    )
    val t = at.trim()
    for (f in fmts) {
        val d = runCatching { f.parse(t) }.getOrNull()
        if (d != null) return d.time
    }
    // وقت بدون تاريخ: يُدمج مع session_date
    if (!sessionDate.isNullOrBlank() && t.length <= 8 && t.contains(':')) {
        // At most eight characters are kept, which is enough for the HH:mm:ss form.
        val combined = "$sessionDate ${t.take(8)}"
        for (f in fmts) {
            val d = runCatching { f.parse(combined) }.getOrNull()
            if (d != null) return d.time
        }
    }
    return 0L
}

/**
 * Builds the display time text for a session, and returns "" when both ends are null or blank. It
 * uses the same three input patterns as parseSessionInstantMillis and reformats parsed values with
 * tf.
 */
fun formatTimeRange(start: String?, end: String?): String {
    if (start.isNullOrBlank() && end.isNullOrBlank()) return ""
    val fmts = listOf(
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US),
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US),
    )
    val tf = SimpleDateFormat("", Locale.getDefault())
    // Trims the text and returns the first pattern that parses it, or null for blank or
    // unparseable input.
    fun parseAny(s: String?): Date? {
        if (s.isNullOrBlank()) return null
        for (f in fmts) {
            val d = runCatching { f.parse(s.trim()) }.getOrNull()
            if (d != null) return d
        }
        return null
    }
    val ds = parseAny(start)
    val de = parseAny(end)
    // If both ends parse, both are formatted. If only the start parses, only the start is shown.
    // If the start fails, the raw texts are joined with nulls read as "", even when the end would
    // have parsed.
    return when {
        ds != null && de != null -> tf.format(ds) + "" + tf.format(de)
        ds != null -> tf.format(ds)
        else -> ((start ?: "") + "" + (end ?: "")).trim().trimStart(*charArrayOf()).trim()
    }
}
