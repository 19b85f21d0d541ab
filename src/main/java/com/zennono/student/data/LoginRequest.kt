package com.zennono.student.data

/** Body of POST api/v1/student/login. */
data class LoginRequest(
    val email: String,
    val password: String,
)
