/*
 * Builds the Material 3 Typography by copying each of the fifteen default text styles with only
 * its font family changed, so sizes, weights and line heights stay the Material defaults.
 */
package com.zennono.student.ui.theme

import androidx.compose.material3.Typography

// Every text style renders in the bundled Baloo Bhaijaan 2 font.
val SaTypography = Typography().run {
    // Inside run, each bare name such as displayLarge reads the default Typography() style; any
    // style left out of this call keeps its default and loses the custom font.
    Typography(
        displayLarge = displayLarge.copy(fontFamily = BalooBhaijaanFamily),
        displayMedium = displayMedium.copy(fontFamily = BalooBhaijaanFamily),
        displaySmall = displaySmall.copy(fontFamily = BalooBhaijaanFamily),
        headlineLarge = headlineLarge.copy(fontFamily = BalooBhaijaanFamily),
        headlineMedium = headlineMedium.copy(fontFamily = BalooBhaijaanFamily),
        headlineSmall = headlineSmall.copy(fontFamily = BalooBhaijaanFamily),
        titleLarge = titleLarge.copy(fontFamily = BalooBhaijaanFamily),
        titleMedium = titleMedium.copy(fontFamily = BalooBhaijaanFamily),
        titleSmall = titleSmall.copy(fontFamily = BalooBhaijaanFamily),
        bodyLarge = bodyLarge.copy(fontFamily = BalooBhaijaanFamily),
        bodyMedium = bodyMedium.copy(fontFamily = BalooBhaijaanFamily),
        bodySmall = bodySmall.copy(fontFamily = BalooBhaijaanFamily),
        labelLarge = labelLarge.copy(fontFamily = BalooBhaijaanFamily),
        labelMedium = labelMedium.copy(fontFamily = BalooBhaijaanFamily),
        labelSmall = labelSmall.copy(fontFamily = BalooBhaijaanFamily)
    )
}
