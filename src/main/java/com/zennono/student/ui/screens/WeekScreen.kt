/*
 * Shows a week timetable: fetches the week's data once, derives day tabs from it, selects a
 * default day and lists that day's sessions. The JsonObject in `data` feeds `buildDayTabs`, a
 * second effect keyed on the tabs keeps `selectedDate` pointing at an existing tab, and `sessions`
 * is recomputed from the selected date and data. The body then chooses one of these views: a
 * spinner, an error, an empty notice, the server's failure message, or the day row with session
 * cards.
 */
package com.zennono.student.ui.screens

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.zennono.student.data.ApiProvider
import com.zennono.student.ui.components.DashboardBottomOverlayInset
import com.zennono.student.ui.theme.AccentBlue
import com.zennono.student.ui.theme.ScreenBackground
import com.zennono.student.ui.theme.TextMuted
import java.time.LocalDate

@Composable
fun WeekScreen() {
    // Starts true so the spinner shows on the first frame, before the loading effect has run.
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<JsonObject?>(null) }

    // Keyed on Unit, so the request runs once while this screen stays in composition. `loading` is
    // cleared after both success and failure. If the exception has a null message, `err` stays
    // null and the screen falls through to the no-data text.
    LaunchedEffect(Unit) {
        loading = true
        try {
            data = ApiProvider.api.weekData(null)
        } catch (e: Exception) {
            err = e.message
        }
        loading = false
    }

    // Rebuilt only when the `data` reference changes, and the new list in turn restarts the
    // selection effect below.
    val dayTabs = remember(data) { buildDayTabs(data) }
    var selectedDate by remember { mutableStateOf<String?>(null) }

    // Keeps the selection valid. A selection that still matches a tab is left alone, so the user's
    // choice survives new data. Otherwise today's ISO date key is preferred, and the first tab is
    // used when today is not in the list.
    LaunchedEffect(dayTabs) {
        if (dayTabs.isEmpty()) {
            selectedDate = null
        } else if (selectedDate == null || dayTabs.none { it.dateKey == selectedDate }) {
            val today = LocalDate.now().toString()
            selectedDate = dayTabs.firstOrNull { it.dateKey == today }?.dateKey ?: dayTabs.first().dateKey
        }
    }

    // Returns an empty list until both the data and a selected date exist.
    val sessions = remember(selectedDate, data) {
        val d = data
        val s = selectedDate
        if (d != null && s != null) parseSessionsForDate(d, s) else emptyList()
    }

    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .verticalScroll(scroll)
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp)
            .padding(bottom = 16.dp + DashboardBottomOverlayInset),
    ) {
        WeekScheduleHeaderCard(
            title = "جدول الأسبوع",
            icon = Icons.Outlined.CalendarMonth,
        )
        // Branch order matters: loading hides any earlier state, the error wins over missing data,
        // and the null check runs before the `!!` dereferences below.
        when {
            loading -> {
                Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = AccentBlue)
                }
            }
            err != null -> Text(err!!, color = MaterialTheme.colorScheme.error)
            data == null -> Text("لا بيانات", color = TextMuted)
            // A missing or non-true "ok" field both fall into this branch and show the response's
            // "message", or a generic error text.
            data!!.get("ok")?.asBoolean != true -> {
                val msg = jsonOptString(data!!, "message") ?: "خطأ"
                Text(msg, color = MaterialTheme.colorScheme.error)
            }
            else -> {
                if (dayTabs.isEmpty()) {
                    Text("تعذر عرض أيام الأسبوع", color = TextMuted, modifier = Modifier.padding(vertical = 24.dp))
                } else {
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp),
                    ) {
                        val innerHorizontalPadding = 10.dp
                        val weekGap = 3.dp
                        // Divides the width into seven equal cells with six gaps between them. For
                        // example, with a 360 dp maxWidth the inner width is 340, the gaps total
                        // 18, and cellW = 322 / 7 = 46 dp, so the circle is min(44, 60) = 44 dp.
                        val rowInnerWidth = this.maxWidth - innerHorizontalPadding * 2
                        val totalGapW = weekGap * 6
                        val cellW = (rowInnerWidth - totalGapW) / 7
                        // Disc fits one of seven cells, clamped to 38..60 dp
                        val circleSize = minOf(cellW - 2.dp, 60.dp).coerceAtLeast(38.dp)
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            color = Color.White,
                            tonalElevation = 0.dp,
                            shadowElevation = 3.dp,
                            shape = RoundedCornerShape(22.dp),
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = innerHorizontalPadding, vertical = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(weekGap),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Each tab gets equal weight. A click only sets `selectedDate`,
                                // and that recomputes `sessions`.
                                dayTabs.forEach { tab ->
                                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                        DayCircle(
                                            tab = tab,
                                            selected = tab.dateKey == selectedDate,
                                            onClick = { selectedDate = tab.dateKey },
                                            circleSize = circleSize,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    if (sessions.isEmpty()) {
                        Text("لا حصص في هذا اليوم", color = TextMuted, modifier = Modifier.padding(vertical = 16.dp))
                    } else {
                        // Puts the spacer only between cards, so there is no trailing gap after
                        // the last card.
                        sessions.forEachIndexed { i, sess ->
                            SessionCard(sess)
                            if (i < sessions.lastIndex) {
                                Spacer(Modifier.height(12.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}
