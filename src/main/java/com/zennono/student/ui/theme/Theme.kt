/*
 * Supplies the colour scheme and SaTypography that every screen reads through MaterialTheme. Only
 * the light scheme uses the brand colours from Color.kt.
 */
package com.zennono.student.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * Maps the brand colours onto Material roles. primaryContainer is the only colour defined inline
 * here.
 */
private val LightColors = lightColorScheme(
    primary = AccentBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8EAFF),
    secondary = NavyHeader,
    onSecondary = Color.White,
    tertiary = ProgressGreen,
    background = ScreenBackground,
    onBackground = NavyHeader,
    surface = Color.White,
    onSurface = NavyHeader,
    onSurfaceVariant = TextMuted
)

/**
 * Only four roles are set here. The rest fall back to darkColorScheme defaults, so the light
 * scheme's navy text and muted variant colours don't apply in dark mode.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF7C88FF),
    onPrimary = Color(0xFF0A1020),
    background = Color(0xFF0D1117),
    surface = Color(0xFF161B22)
)

/**
 * StudentRoot calls this outermost, so every screen and the bottom bar inherit its layout
 * direction, scheme and typography.
 */
@Composable
fun SaTheme(content: @Composable () -> Unit) {
    // This follows the system dark setting, and SaTheme takes no parameter to force either scheme.
    val dark = isSystemInDarkTheme()
    // Everything inside the theme is laid out right-to-left.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // The scheme is picked on each composition, so a change to the system dark setting
        // recomposes with the other scheme.
        MaterialTheme(
            colorScheme = if (dark) DarkColors else LightColors,
            typography = SaTypography,
            content = content
        )
    }
}
