package com.zennono.student

private val mainTabRoutes = setOf(
    "home",
    "week",
    "subjects",
    "lectures",
    "exams",
    "attendance",
)
