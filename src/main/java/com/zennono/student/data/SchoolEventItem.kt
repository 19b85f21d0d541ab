/*
 * Holds one event entry. The title and subtitle are required, and the image, video and link URLs
 * may be null.
 */
package com.zennono.student.data

data class SchoolEventItem(
    val title: String,
    val subtitle: String,
    val imageUrl: String?,
    val videoUrl: String?,
    val linkUrl: String?,
)
