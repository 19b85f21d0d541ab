/*
 * Draws a full-width row with one day circle for each DayTab. The circle whose tab's dateKey
 * equals the shared selectedDate state is marked as selected. Clicking a circle writes that tab's
 * dateKey back into the same state, so that one MutableState drives both highlighting and
 * selection.
 */
package com.zennono.student.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun DayTabRow(
    gap: Dp,
    dayTabs: List<DayTab>,
    circleSize: Dp,
    selectedDate: MutableState<String?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        dayTabs.forEach { tab ->
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                DayCircle(
                    tab = tab,
                    selected = tab.dateKey == selectedDate.value,
                    onClick = remember(tab) { SelectDayAction(tab, selectedDate) },
                    circleSize = circleSize,
                )
            }
        }
    }
}
