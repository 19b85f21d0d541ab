/*
 * Click handler that selects its day by storing the tab's dateKey in the shared selection state.
 */
package com.zennono.student.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectDayAction(
    private val tab: DayTab,
    private val selectedDate: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedDate.value = tab.dateKey
    }
}
