/*
 * Click handler that moves the shared week anchor back one week, by subtracting exactly seven
 * days.
 */
package com.zennono.student.ui.screens

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal class PreviousWeekAction(
    private val weekAnchor: MutableState<LocalDate>,
) : () -> Unit {
    override fun invoke() {
        weekAnchor.value = weekAnchor.value.minusDays(7)
    }
}
