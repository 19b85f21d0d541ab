/*
 * Loads the exam list from the API once, when the screen enters composition, and shows it as a
 * scrollable column with one card per element of the response's "exams" array. ExamsScreen holds
 * the loading, error and data state and shows one of four results: a spinner, error text, an empty
 * message or the cards. Each card reads its own fields from the raw JsonObject and formats the
 * availability window through parseSqlDate. Taps go up through onOpenExam with the exam id, but
 * cards for attempted exams ignore taps and show score lines instead.
 */
package com.zennono.student.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.outlined.Quiz
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ExamsScreen(onOpenExam: (Int) -> Unit) {
    // These values are remembered for this composition, so they survive recomposition but start
    // over when the screen is composed again.
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<JsonObject?>(null) }

    // The Unit key runs the fetch once per entry into composition, so recomposition does not fetch
    // again. Because loading is cleared after both success and failure, the spinner always goes
    // away once the call returns or throws.
    LaunchedEffect(Unit) {
        loading = true
        try {
            data = ApiProvider.api.myExams()
        } catch (e: Exception) {
            // The exception message may itself be null. In that case err stays null and data stays
            // null, so the screen falls through to the empty-state message instead of an error.
            err = e.message
        }
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp)
            .padding(bottom = 16.dp + DashboardBottomOverlayInset)
            .verticalScroll(rememberScrollState()),
    ) {
        WeekScheduleHeaderCard(
            title = "الاختبارات",
            icon = Icons.Outlined.Quiz,
            subtitle = "الاختبارات المعيّنة لك في العام الحالي",
        )

        // The order of branches matters: loading wins over err, and err wins over data.
        when {
            loading -> {
                Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AccentBlue)
                }
            }
            err != null -> {
                Text(err!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp))
            }
            else -> {
                // A missing "exams" key and an empty array both lead to the same empty-state
                // message.
                val arr = data?.getAsJsonArray("exams")
                if (arr == null || arr.size() == 0) {
                    Text(
                        "لا توجد اختبارات حالياً",
                        color = TextMuted,
                        modifier = Modifier.padding(24.dp),
                    )
                } else {
                    for (el in arr) {
                        // asJsonObject throws for an element that is not an object, and nothing
                        // here catches it.
                        val o = el.asJsonObject
                        ExamItemCard(o, onOpenExam)
                        // The Spacer's bottom padding serves as the 10 dp gap between cards.
                        Spacer(Modifier.padding(bottom = 10.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun ExamItemCard(o: JsonObject, onOpenExam: (Int) -> Unit) {
    // Without an integer id the card renders nothing at all, because there would be nothing to
    // pass to onOpenExam.
    val id = o.get("id")?.asInt ?: return
    // Only the number 1 counts as attempted. A missing key, 0 or any other number shows the exam
    // as available.
    val attempted = (o.get("attempted")?.asInt == 1)
    val title = o.get("exam_name")?.asString ?: "—"
    val subject = o.get("subject_name")?.asString?.trim().orEmpty()
    val qCount = o.get("questions_count")?.asInt ?: 0
    val durationSec = o.get("duration_seconds")?.asInt ?: 0
    val pass = o.get("pass_percent")?.asJsonPrimitive?.asFloat ?: 0f
    val from = jsonOptString(o, "available_from")
    val to = jsonOptString(o, "available_to")
    // These score fields treat a missing key and an explicit JSON null alike as absent, so the
    // matching score lines below are skipped.
    val percent = o.get("attempt_percent")?.takeUnless { it.isJsonNull }?.asJsonPrimitive?.asDouble
    val earnedPts = o.get("earned_points")?.takeUnless { it.isJsonNull }?.asJsonPrimitive?.asDouble
    val totalPts = o.get("total_points")?.takeUnless { it.isJsonNull }?.asJsonPrimitive?.asDouble

    // Each card remembers one formatter across recompositions, and the Arabic locale gives Arabic
    // month names.
    val fmt = remember { SimpleDateFormat("d MMM yyyy · HH:mm", Locale("ar")) }
    // The label is recomputed only when from or to change. If both strings parse, both are
    // formatted. Otherwise the non-null raw strings are joined: from = "x" with to = null gives
    // "x", and both null gives "—".
    val windowLabel = remember(from, to) {
        val a = parseSqlDate(from)
        val b = parseSqlDate(to)
        if (a != null && b != null) "${fmt.format(a)} — ${fmt.format(b)}"
        else listOfNotNull(from, to).joinToString(" — ").ifEmpty { "—" }
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !attempted) { onOpenExam(id) },
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = NavyHeader,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                Surface(
                    color = if (attempted) Color(0xFFE8F5E9) else AccentBlue.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(8.dp),
                ) {
                    Text(
                        if (attempted) "تم الأداء" else "متاح",
                        Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (attempted) Color(0xFF2E7D32) else AccentBlue,
                    )
                }
            }

            if (subject.isNotEmpty()) {
                Text(
                    subject,
                    style = MaterialTheme.typography.bodySmall,
                    color = TextMuted,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            Row(
                Modifier.padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Icons.Outlined.Schedule, contentDescription = null, modifier = Modifier.size(16.dp), tint = TextMuted)
                Text(windowLabel, color = TextMuted, fontSize = 12.sp, maxLines = 2)
            }

            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text("الأسئلة: $qCount", color = NavyHeader.copy(alpha = 0.75f), fontSize = 12.sp)
                // Integer division drops leftover seconds: 150 seconds shows as 2, and anything
                // under 60 shows 0.
                Text("المدة: ${durationSec / 60} د", color = NavyHeader.copy(alpha = 0.75f), fontSize = 12.sp)
                // toInt truncates rather than rounds, so 59.9 shows as 59%.
                Text("النجاح: ${pass.toInt()}%", color = NavyHeader.copy(alpha = 0.75f), fontSize = 12.sp)
            }

            if (attempted && percent != null) {
                // Locale.US keeps Western digits and a dot separator, and %.1f rounds to one
                // decimal, so 87.25 shows as 87.3.
                Text(
                    "درجتك: ${String.format(Locale.US, "%.1f", percent)}٪",
                    color = AccentBlue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            // The points line needs a positive total, so a zero total hides the line instead of
            // showing "من 0".
            if (attempted && earnedPts != null && totalPts != null && totalPts > 0) {
                Text(
                    "النقاط: ${String.format(Locale.US, "%.1f", earnedPts)} من ${String.format(Locale.US, "%.1f", totalPts)}",
                    color = NavyHeader.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // Only available exams get the tap hint, which matches the clickable state set on the
            // card.
            if (!attempted) {
                Text(
                    "اضغط لبدء الاختبار",
                    color = AccentBlue,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }
    }
}

// Tries each known server date format in turn; null if none matches.
private fun parseSqlDate(s: String?): Date? {
    // Null, empty and whitespace-only input returns before any parsing.
    if (s.isNullOrBlank()) return null
    val patterns = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd'T'HH:mm:ss",
    )
    // The patterns are tried in order and the first success wins. SimpleDateFormat.parse may stop
    // before the end of the text, so the minutes-only pattern would also accept a value with
    // seconds and drop them. Trying the seconds pattern first keeps the seconds.
    for (p in patterns) {
        // Each attempt builds a fresh formatter with the US locale and the device's default time
        // zone. runCatching turns a ParseException into null, so the loop moves on to the next
        // pattern.
        val d = runCatching { SimpleDateFormat(p, Locale.US).parse(s.trim()) }.getOrNull()
        if (d != null) return d
    }
    return null
}
