/*
 * Draws a dashboard bottom navigation bar: a white rounded bar with five equal-width slots, plus a
 * circular button floating above the bar's end side. Each slot and the button call onNavigate with
 * a fixed route string. Each one is highlighted when currentRoute equals that same string, so the
 * strings passed to onNavigate and the ones compared against currentRoute must stay in step.
 * DashboardBottomBar works out selection and click lambdas, and NavSlot draws one icon-and-label
 * slot from them.
 */
package com.zennono.student.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Quiz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zennono.student.ui.theme.AccentBlue
import com.zennono.student.ui.theme.AccentBlueDark

/**
 * Public inset of 152.dp, which is 10.dp taller than the 142.dp box drawn below.
 */
val DashboardBottomOverlayInset = 152.dp

@Composable
fun DashboardBottomBar(
    modifier: Modifier = Modifier,
    currentRoute: String,
    onNavigate: (String) -> Unit
) {
    // 142.dp is exactly what the floating button needs: 10.dp + 64.dp + 8.dp of offset plus its
    // 60.dp size. The bar itself occupies only the bottom 74.dp (64.dp height plus 10.dp bottom
    // padding).
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(142.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The two padding calls inset the bar 16.dp from each side and lift it 10.dp off the
        // bottom edge. That 10.dp is the first term of fabBottomOverlay.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(bottom = 10.dp),
            shape = RoundedCornerShape(28.dp),
            color = Color.White,
            shadowElevation = 8.dp,
        ) {
            // The 64.dp height is applied before the inner padding, so the padding eats into the
            // 64.dp rather than adding to it. Every slot takes weight 1f, so the five split the
            // width equally and SpaceEvenly has no spare space to spread.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // remember keyed on onNavigate keeps each click lambda the same instance across
                // recompositions. A new lambda is made only when the caller passes a different
                // onNavigate.
                val goHome = remember(onNavigate) { { onNavigate("home") } }
                val goCalendar = remember(onNavigate) { { onNavigate("week") } }
                val goSubjects = remember(onNavigate) { { onNavigate("subjects") } }
                val goExams = remember(onNavigate) { { onNavigate("exams") } }
                val goAttendance = remember(onNavigate) { { onNavigate("attendance") } }
                // Only the slot whose route string equals currentRoute is selected. An unknown
                // route, or "lectures", leaves all five slots unselected.
                NavSlot(
                    modifier = Modifier.weight(1f),
                    selected = currentRoute == "home",
                    icon = Icons.Outlined.Home,
                    label = "\u0627\u0644\u0631\u0626\u064a\u0633\u064a\u0629",
                    onClick = goHome,
                )
                NavSlot(
                    modifier = Modifier.weight(1f),
                    selected = currentRoute == "week",
                    icon = Icons.Outlined.CalendarMonth,
                    label = "\u0627\u0644\u062c\u062f\u0648\u0644",
                    onClick = goCalendar,
                )
                NavSlot(
                    modifier = Modifier.weight(1f),
                    selected = currentRoute == "subjects",
                    icon = Icons.Outlined.MenuBook,
                    label = "\u0627\u0644\u0645\u0648\u0627\u062f",
                    onClick = goSubjects,
                )
                NavSlot(
                    modifier = Modifier.weight(1f),
                    selected = currentRoute == "exams",
                    icon = Icons.Outlined.Quiz,
                    label = "\u0627\u062e\u062a\u0628\u0627\u0631\u0627\u062a",
                    onClick = goExams,
                )
                NavSlot(
                    modifier = Modifier.weight(1f),
                    selected = currentRoute == "attendance",
                    icon = Icons.Outlined.EventAvailable,
                    label = "\u0627\u0644\u062d\u0636\u0648\u0631",
                    onClick = goAttendance,
                )
            }
        }
        // Bar's bottom padding + bar height, plus a gap so the button floats above the bar
        val fabBottomOverlay: Dp = 10.dp + 64.dp + 8.dp
        // Remembered the same way as the slot lambdas, keyed on onNavigate.
        val openLectures = remember(onNavigate) { { onNavigate("lectures") } }
        // Aligned to BottomEnd and lifted by fabBottomOverlay, so the 60.dp circle sits 8.dp above
        // the bar. On the "lectures" route the selected state is shown by switching the fill to
        // AccentBlueDark.
        Surface(
            onClick = openLectures,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp)
                .padding(bottom = fabBottomOverlay)
                .size(60.dp),
            shape = CircleShape,
            color = if (currentRoute == "lectures") AccentBlueDark else AccentBlue,
            shadowElevation = 6.dp,
        ) {
            // Centers the 26.dp play icon inside the 60.dp circle.
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.Outlined.PlayArrow,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(26.dp),
                )
            }
        }
    }
}

/**
 * Draws one slot as a clickable column with an icon over its label, tinted by the selected flag.
 */
@Composable
private fun NavSlot(
    modifier: Modifier = Modifier,
    selected: Boolean,
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
) {
    // One tint shared by the icon and the text, so both switch to AccentBlue together when
    // selected.
    val tint = if (selected) AccentBlue else MaterialTheme.colorScheme.onSurfaceVariant
    // clickable comes before padding, so the 5.dp vertical padding is inside the touch area as
    // well.
    Column(
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 5.dp)
            .widthIn(min = 0.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Uses the label as the content description, so the icon announces the same text it shows.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(28.dp),
            tint = tint,
        )
        // At 10.sp with an 11.sp line height, two lines take about 22.sp. A longer label is
        // limited to two lines.
        Text(
            text = label,
            color = tint,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            lineHeight = 11.sp,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
