/*
 * Shows one day's attendance records: a date bar, then a spinner, an error line, an empty-state
 * text or one card per record. AttendanceScreen keeps the selected LocalDate in a state object
 * that the two arrow buttons hand to DecrementSelectedDate and IncrementSelectedDate. Each change
 * to the date's ISO string re-runs the fetch through ApiProvider.api.myAttendance. The
 * "attendance" array of the returned JsonObject feeds AttendanceItemCard, which reads fields by
 * key and uses attendanceStatusStyle for the badge and formatTimeHm for the time line.
 */
package com.zennono.student.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

@Composable
fun AttendanceScreen() {
    // The MutableState object itself is kept, not a delegated var, so the arrow buttons can be
    // given the same state holder and change the date that this screen reads.
    val selectedDateState = remember { mutableStateOf(LocalDate.now()) }
    val date = selectedDateState.value
    // Keyed on date, so the ISO-8601 string (year-month-day) is rebuilt only when the day changes;
    // it is both the request argument and the text shown in the date bar.
    val dateStr = remember(date) { date.format(DateTimeFormatter.ISO_LOCAL_DATE) }
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<JsonObject?>(null) }

    // Keyed on dateStr, so each date change cancels any running load and starts a new one; loading
    // goes back to true and err is cleared first, so the spinner replaces the previous result at
    // once.
    LaunchedEffect(dateStr) {
        loading = true
        err = null
        try {
            // On success data is replaced; on failure data keeps the previous day's value, but the
            // err branch below hides it.
            data = ApiProvider.api.myAttendance(dateStr, 80)
        } catch (e: Exception) {
            // Only the exception message is kept; if it is null, err stays null and the else
            // branch renders whatever data holds.
            err = e.message
        }
        // Runs after both success and handled failure, ending the spinner in either case.
        loading = false
    }

    // Weekday name in full form for the Arabic locale, recomputed only when the date changes.
    val dayNameAr = remember(date) {
        date.dayOfWeek.getDisplayName(TextStyle.FULL, Locale("ar"))
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp)
            .padding(bottom = 16.dp + DashboardBottomOverlayInset)
            .verticalScroll(rememberScrollState()),
    ) {
        WeekScheduleHeaderCard(
            title = "الحضور",
            icon = Icons.Outlined.EventAvailable,
            subtitle = "سجل الحصص لهذا اليوم",
        )

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
            shadowElevation = 2.dp,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The shared date state goes to DecrementSelectedDate, and the value it returns is
                // used as the click handler.
                IconButton(
                    onClick = DecrementSelectedDate(selectedDateState),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.ChevronRight,
                        contentDescription = "اليوم السابق",
                        tint = NavyHeader,
                    )
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(dayNameAr, color = TextMuted, fontSize = 13.sp)
                    Text(dateStr, color = NavyHeader, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                IconButton(
                    onClick = IncrementSelectedDate(selectedDateState),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.ChevronLeft,
                        contentDescription = "اليوم التالي",
                        tint = NavyHeader,
                    )
                }
            }
        }

        when {
            loading ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = AccentBlue)
                }
            err != null ->
                Text(err!!, modifier = Modifier.padding(8.dp), color = MaterialTheme.colorScheme.error)
            else -> {
                // A null data or a missing "attendance" key both give null here and lead to the
                // empty-state text.
                val arr = data?.getAsJsonArray("attendance")
                if (arr == null || arr.size() == 0) {
                    Text(
                        "لا توجد حصص مسجّلة لهذا اليوم",
                        modifier = Modifier.padding(24.dp),
                        color = TextMuted,
                    )
                } else {
                    // Each element is read as a JsonObject; a spacer follows every card, including
                    // the last.
                    arr.forEach { el ->
                        AttendanceItemCard(el.asJsonObject)
                        Spacer(Modifier.padding(bottom = 10.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun AttendanceItemCard(o: JsonObject) {
    // A missing key or a value that is blank after trimming falls back to the dash; teacher below
    // follows the same rule.
    val subject = o.get("subject_name")?.asString?.trim().orEmpty().ifEmpty { "—" }
    val teacher = o.get("teacher_name")?.asString?.trim().orEmpty().ifEmpty { "—" }
    // Lowercased with Locale.US so "Present" or "PRESENT" still match the keys in
    // attendanceStatusStyle, whatever the device locale is.
    val statusRaw = o.get("attendance_status")?.asString?.trim().orEmpty().lowercase(Locale.US)
    val note = jsonOptString(o, "note")?.trim().orEmpty()
    val markedAt = jsonOptString(o, "marked_at")?.trim().orEmpty()
    val startAt = jsonOptString(o, "start_at")
    val endAt = jsonOptString(o, "end_at")

    // Unpacks the badge text, background colour and text colour from the Triple.
    val (statusLabel, statusBg, statusFg) = attendanceStatusStyle(statusRaw)

    // Keyed on the raw strings, so the formatting runs again only when they change. Both times
    // present give "start — end". Only a start gives the start alone. A missing start gives the
    // dash even if the end exists.
    val timeRange = remember(startAt, endAt) {
        val a = formatTimeHm(startAt)
        val b = formatTimeHm(endAt)
        when {
            a != "—" && b != "—" -> "$a — $b"
            a != "—" -> a
            else -> "—"
        }
    }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    subject,
                    modifier = Modifier.weight(1f),
                    color = NavyHeader,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = statusBg,
                ) {
                    // AttendanceItemStatusText is called with the label and foreground colour, and
                    // its result is then invoked inside the badge Surface.
                    AttendanceItemStatusText(statusLabel, statusFg)()
                }
            }
            Row(
                modifier = Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    Icons.Outlined.Person,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = TextMuted,
                )
                Text(teacher, color = NavyHeader.copy(alpha = 0.85f), fontSize = 13.sp, maxLines = 2)
            }
            Row(
                modifier = Modifier.padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    Icons.Outlined.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = TextMuted,
                )
                Text(timeRange, color = TextMuted, fontSize = 12.sp)
            }
            // The note line appears only when the note is non-empty after trimming.
            if (note.isNotEmpty()) {
                Text(
                    "ملاحظة: $note",
                    modifier = Modifier.padding(top = 8.dp),
                    color = NavyHeader.copy(alpha = 0.75f),
                    fontSize = 12.sp,
                )
            }
            if (markedAt.isNotEmpty()) {
                // At most the first 19 characters of marked_at are shown; shorter values appear
                // whole.
                Text(
                    "تسجيل الحضور: ${markedAt.take(19)}",
                    modifier = Modifier.padding(top = 4.dp),
                    color = TextMuted,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * Maps a lowercased status to a badge label and its background and text colours. Any other value
 * shows its own text (or the dash if empty) on an AccentBlue tint at 12% alpha.
 */
private fun attendanceStatusStyle(status: String): Triple<String, Color, Color> =
    when (status) {
        "present" -> Triple("حاضر", Color(0xFFE8F5E9), Color(0xFF2E7D32))
        "absent" -> Triple("غائب", Color(0xFFFFEBEE), Color(0xFFC62828))
        "late" -> Triple("متأخر", Color(0xFFFFF8E1), Color(0xFFF57F17))
        "excused" -> Triple("غياب بعذر", Color(0xFFE3F2FD), Color(0xFF1565C0))
        else -> Triple(status.ifEmpty { "—" }, AccentBlue.copy(alpha = 0.12f), AccentBlue)
    }

/**
 * Turns a time or date-time string into 12-hour "h:mm" followed by a day-half marker. A null or
 * blank input gives the dash, and input that cannot be parsed is returned sliced or as is.
 */
internal fun formatTimeHm(sql: String?): String {
    if (sql.isNullOrBlank()) return "—"
    val t = sql.trim()
    val slice =
        when {
            // A value of 16 or more characters with a space at index 10 is treated as date, space,
            // time, and characters 11–15 give the "HH:MM" part. Any other value of 5 or more
            // characters uses its first five.
            t.length >= 16 && t[10] == ' ' -> t.substring(11, 16)
            t.length >= 5 -> t.substring(0, 5)
            else -> return t
        }
    val parts = slice.split(':')
    if (parts.size < 2) return slice
    // A non-numeric hour or minute returns the sliced text instead of a formatted time.
    val h = parts[0].toIntOrNull() ?: return slice
    val m = parts[1].toIntOrNull() ?: return slice
    // Hours 0–11 get the first marker and 12–23 the second; for example, "09:30:00" slices to
    // "09:30" and gives "9:30" with the first marker.
    val ap = if (h < 12) "ص" else "م"
    val h12 = h % 12
    // Hour 0 and hour 12 both map to 12, so "00:15" gives "12:15" with the first marker and
    // "12:15" gives it with the second.
    val hh = if (h12 == 0) 12 else h12
    // Minutes are padded back to two digits ("5" becomes "05"); hours are not padded, so "14:05"
    // gives "2:05".
    val mm = m.toString().padStart(2, '0')
    return "$hh:$mm $ap"
}
