package com.zennono.student.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/** عنصر تنقل دائري: تسمية وأيقونة وإجراء عند النقر. */
internal data class CircleNavItem(

    val label: String,

    val icon: ImageVector,

    val onClick: () -> Unit
)
