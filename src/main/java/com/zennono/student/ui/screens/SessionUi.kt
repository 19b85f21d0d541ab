package com.zennono.student.ui.screens

/** نموذج عرض لحصة في كارت الرئيسية. */
data class SessionUi(
    val subject: String,
    val teacher: String,
    val timeRange: String,
    val isOnline: Boolean,
    val location: String?,
    val sessionId: Int = 0,
    val teamsJoinUrl: String? = null,
    val recordingUrl: String? = null,
    val status: String? = null,
    val startAtMs: Long = 0L,
    val endAtMs: Long = 0L,
)
