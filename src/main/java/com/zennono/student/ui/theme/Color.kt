/*
 * Holds the app's fixed brand colours as opaque ARGB values. Theme.kt's colour schemes read them,
 * and screens also use them directly.
 */
package com.zennono.student.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * NavyHeader doubles as the light scheme's secondary, onBackground and onSurface colour, so
 * changing it recolours most text.
 */
val NavyHeader = Color(0xFF001A33)
/**
 * Primary in the light scheme. HomeScreen also uses it as the shortcut icons' tint and, at 12%
 * alpha, as their circle fill.
 */
val AccentBlue = Color(0xFF4D5DFA)
val AccentBlueDark = Color(0xFF3D4BC7)
val ScreenBackground = Color(0xFFF8F9FB)  // خلفية محمّلة بأثر أزرق خفيف جداً
val ProgressGreen = Color(0xFF22C55E)
val ChipBorder = Color(0xFFE2E8F0)        // بوردر الـ chips
val TextMuted = Color(0xFF64748B)          // نص ثانوي ناعم
val RatingStar = Color(0xFFFBBF24)         // نجوم / rating gold
val BadgeRed = Color(0xFFEF4444)
