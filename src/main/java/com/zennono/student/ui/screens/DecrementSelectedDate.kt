/*
 * Moves a shared date state back by one day. As a () -> Unit it can be passed directly as a click
 * handler.
 */
package com.zennono.student.ui.screens

import androidx.compose.runtime.MutableState

import java.time.LocalDate

/** يرجع التاريخ المختار يوماً واحداً. */
internal class DecrementSelectedDate(

    private val selectedDateState: MutableState<LocalDate>
) : () -> Unit {
    override operator fun invoke() {
        // LocalDate is immutable, so minusDays returns a new date, and assigning it notifies
        // Compose readers of the state.
        selectedDateState.value = selectedDateState.value.minusDays(1L)
    }
}
