/*
 * Holds the process-wide bearer token; @Volatile makes updates visible across threads.
 */
package com.zennono.student.data

object SessionHolder {
    @Volatile
    var bearerToken: String? = null
}
