/*
 * Carries a user's numeric id, with name and email both nullable.
 */
package com.zennono.student.data

data class UserBrief(
    val id: Int,
    val name: String?,
    val email: String?,
)
