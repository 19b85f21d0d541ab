package com.zennono.student.ui.screens

/** تبويب يوم في قائمة الأيام. */
data class DayTab(

    val dateKey: String,

    val dayNameAr: String,

    val dayNumber: Int,

    val monthLabel: String,

    val isToday: Boolean
)
