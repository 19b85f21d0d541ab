/*
 * Moves a shared date state forward by one day. As a () -> Unit it can be passed directly as a
 * click handler.
 */
package com.zennono.student.ui.screens

import androidx.compose.runtime.MutableState

import java.time.LocalDate

/** يقدّم التاريخ المختار يوماً واحداً. */
internal class IncrementSelectedDate(

    private val selectedDateState: MutableState<LocalDate>
) : () -> Unit {
    override operator fun invoke() {
        selectedDateState.value = selectedDateState.value.plusDays(1L)
    }
}
