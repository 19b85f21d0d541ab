package com.zennono.student.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.zennono.student.R

// Baloo Bhaijaan 2 variable font. Weights 400/500/600/700 all map to the
// same bundled variable-font file.
val BalooBhaijaanFamily = FontFamily(
    Font(R.font.baloo_bhaijaan2_variable, weight = FontWeight.Normal),
    Font(R.font.baloo_bhaijaan2_variable, weight = FontWeight.Medium),
    Font(R.font.baloo_bhaijaan2_variable, weight = FontWeight.SemiBold),
    Font(R.font.baloo_bhaijaan2_variable, weight = FontWeight.Bold),
)
