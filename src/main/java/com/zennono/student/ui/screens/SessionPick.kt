package com.zennono.student.ui.screens

import com.google.gson.JsonObject

/** السيشن اللي هنعرضها في الكارت الافتاري: UPCOMING / ONGOING / NONE. */
internal data class SessionPick(val kind: SessionPickKind, val session: JsonObject?)
