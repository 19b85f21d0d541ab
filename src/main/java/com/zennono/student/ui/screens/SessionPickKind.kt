package com.zennono.student.ui.screens

/** السيشن اللي هنعرضها في الكارت الافتاري: UPCOMING / ONGOING / NONE. */
internal enum class SessionPickKind { UPCOMING, ONGOING, NONE }
