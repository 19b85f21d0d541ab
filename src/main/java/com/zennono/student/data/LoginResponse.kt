/*
 * Holds the login reply. Every field is nullable, so a JSON key that is missing leaves its field
 * null.
 */
package com.zennono.student.data

data class LoginResponse(
    val ok: Boolean?,
    val token: String?,
    val message: String?,
    val user: UserBrief?,
)
