/*
 * Immutable value for one notification, with a nullable link and a read flag.
 */
package com.zennono.student.ui.screens

internal data class NotificationRowUi(
    val id: Int,
    val title: String,
    val body: String,
    val linkUrl: String?,
    val read: Boolean,
    val createdAt: String,
)
