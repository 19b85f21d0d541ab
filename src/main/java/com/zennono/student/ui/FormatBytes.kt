/*
 * Formats a byte count in 1024-based units with one decimal, for example 1536 gives 1.5 with the
 * kilobyte label.
 */
package com.zennono.student.ui

import java.util.Locale

fun formatBytes(bytes: Long): String {
    if (bytes <= 0) return "—"
    val kb = 1024L
    val mb = kb * 1024
    return when {
        bytes < kb -> "$bytes بايت"
        bytes < mb -> String.format(Locale.US, "%.1f ك.ب", bytes / kb.toDouble())
        else -> String.format(Locale.US, "%.1f م.ب", bytes / mb.toDouble())
    }
}
