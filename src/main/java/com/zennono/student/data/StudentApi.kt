/*
 * Declares the student endpoints as Retrofit suspend calls, resolved against the client's base URL
 * because the paths have no leading slash. Login takes and returns typed models. Every other call
 * returns a raw JsonObject for the caller to parse, and schoolEvents is the first source
 * SchoolEventsRepository tries.
 */
package com.zennono.student.data

import com.google.gson.JsonObject
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface StudentApi {

    @POST("api/v1/student/login")
    suspend fun login(@Body body: LoginRequest): LoginResponse

    @GET("api/v1/student/profile")
    suspend fun profile(): JsonObject

    @GET("api/v1/student/static-timetable")
    suspend fun staticTimetable(): JsonObject

    /**
     * A null date leaves the query parameter out of the request.
     */
    @GET("api/v1/student/week-data")
    suspend fun weekData(@Query("date") date: String?): JsonObject

    /**
     * Both parameters default to null, and Retrofit omits null query parameters, so myAttendance()
     * sends neither.
     */
    @GET("api/v1/student/my-attendance")
    suspend fun myAttendance(@Query("date") date: String? = null, @Query("limit") limit: Int? = null): JsonObject

    @GET("api/v1/student/my-exams")
    suspend fun myExams(): JsonObject

    @GET("api/v1/student/my-library")
    suspend fun myLibrary(): JsonObject

    @GET("api/v1/student/notifications/recent")
    suspend fun notificationsRecent(): JsonObject

    @GET("api/v1/student/notifications/poll")
    suspend fun notificationsPoll(): JsonObject

    /**
     * The caller builds the JSON body, and this call only forwards it.
     */
    @POST("api/v1/student/notifications/mark-read")
    suspend fun notificationsMarkRead(@Body body: JsonObject): JsonObject

    @GET("api/v1/student/school-events")
    suspend fun schoolEvents(): JsonObject

    @GET("api/v1/student/subjects-files")
    suspend fun subjectsFiles(): JsonObject

    /**
     * The id is substituted into the path, so joinSession(42) requests
     * api/v1/student/join-session/42.
     */
    @GET("api/v1/student/join-session/{id}")
    suspend fun joinSession(@Path("id") sessionId: Int): JsonObject

    @GET("api/v1/student/get-exam-data/{id}")
    suspend fun getExamData(@Path("id") examId: Int): JsonObject

    /**
     * Takes the exam id in the path and the submission as a raw JSON body.
     */
    @POST("api/v1/student/submit-exam/{id}")
    suspend fun submitExam(@Path("id") examId: Int, @Body body: JsonObject): JsonObject

    @GET("api/v1/student/review-exam/{id}")
    suspend fun reviewExam(@Path("id") examId: Int): JsonObject

    @POST("api/v1/student/logout")
    suspend fun logout(): JsonObject
}
