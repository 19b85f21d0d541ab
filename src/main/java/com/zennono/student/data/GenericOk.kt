/*
 * Holds a nullable success flag and message for replies that carry nothing else.
 */
package com.zennono.student.data

data class GenericOk(
    val ok: Boolean?,
    val message: String?,
)
