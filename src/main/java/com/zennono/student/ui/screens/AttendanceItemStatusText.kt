/*
 * Shows a status label as small semibold text in the given foreground color, padded 8dp
 * horizontally and 4dp vertically. Callers build it with the label and color, then call the
 * instance like a composable function.
 */
package com.zennono.student.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** نص حالة عنصر الحضور بلون الحالة. */
internal class AttendanceItemStatusText(

    private val statusLabel: String,

    private val statusFg: Color
) {
    @Composable
    operator fun invoke() {
        Text(
            text = statusLabel,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = statusFg,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
