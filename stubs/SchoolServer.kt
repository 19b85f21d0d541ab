/*
 * STAND-IN, not the school's server. The school's real server can't be had here, so this small HTTP
 * server answers the paths that the app's StudentApi and SchoolEventsRepository call, in the shapes
 * the app reads, for tests and for the start command. It binds to 127.0.0.1 only. Its answers are
 * worked out from its data (school-data.json beside this file, or what a test gives) and from what
 * was sent before: tokens from log-in, exam attempts from submit-exam, read flags from mark-read.
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import java.util.concurrent.Executors

class SchoolServer(private val data: JsonObject = defaultData()) {
    /** Sends nulls as null, as the school's server does, so the app reads the fields it is given. */
    private val gson = GsonBuilder().serializeNulls().create()
    private val tokens = mutableMapOf<String, JsonObject>()
    /** The kept exam attempts, by student e-mail and exam id. */
    private val attempts = mutableMapOf<Pair<String, Int>, JsonObject>()
    private var server: HttpServer? = null

    /** The app's own URL form: its base URL ends in index.php/, static files sit at the public root. */
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}/zennono/public/index.php/"

    fun start(port: Int = 0): SchoolServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.executor = Executors.newFixedThreadPool(4)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val at = path.indexOf("index.php/")
        if (at < 0) {
            // The public root serves the static school-events file.
            if (path.endsWith("/school-events.json")) {
                return send(ex, 200, obj("items" to arr(data, "public_school_events")))
            }
            return send(ex, 404, obj("message" to "Not found"))
        }
        val route = path.substring(at + "index.php/".length).removePrefix("api/v1/student/")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            .let { if (it.isBlank()) JsonObject() else JsonParser.parseString(it).asJsonObject }
        if (route == "login" && ex.requestMethod == "POST") return send(ex, 200, login(body))
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val student = tokens[token] ?: return send(ex, 401, obj("ok" to false, "message" to "Unauthenticated."))
        val email = student.get("email").asString
        val id = route.substringAfterLast('/').toIntOrNull() ?: 0
        val answer: JsonObject = when {
            route == "logout" -> { tokens.remove(token); obj("ok" to true) }
            route == "profile" -> obj("ok" to true, "user" to publicUser(student))
            route == "static-timetable" -> obj("ok" to true, "timetable" to arr(data, "timetable"))
            route == "week-data" -> weekData(query["date"]?.let(LocalDate::parse) ?: LocalDate.now())
            route.startsWith("join-session/") -> joinSession(id)
            route == "my-attendance" -> attendance(query["date"]?.let(LocalDate::parse) ?: LocalDate.now(), query["limit"]?.toInt())
            route == "my-exams" -> obj("ok" to true, "exams" to JsonArray().apply { exams().forEach { add(examRow(email, it)) } })
            route.startsWith("get-exam-data/") -> examData(id)
            route.startsWith("submit-exam/") && ex.requestMethod == "POST" -> submitExam(email, id, body)
            route.startsWith("review-exam/") -> attempts[email to id]?.deepCopy()?.apply { addProperty("ok", true) }
                ?: obj("ok" to false, "message" to "لا توجد محاولة لهذا الاختبار")
            route == "subjects-files" -> obj("ok" to true, "subjects" to arr(data, "subjects"))
            route == "my-library" -> obj("ok" to true, "folders" to arr(data, "library"))
            route == "school-events" -> obj("ok" to true, "items" to arr(data, "school_events"))
            route == "notifications/recent" -> obj("ok" to true, "items" to arr(data, "notifications"))
            route == "notifications/poll" -> obj("ok" to true, "unread_count" to unreadCount())
            route == "notifications/mark-read" && ex.requestMethod == "POST" -> markRead(body)
            else -> return send(ex, 404, obj("ok" to false, "message" to "Not found"))
        }
        send(ex, 200, answer)
    }

    private fun login(body: JsonObject): JsonObject {
        val email = body.get("email")?.asString?.trim().orEmpty()
        val password = body.get("password")?.asString.orEmpty()
        val student = arr(data, "students").map { it.asJsonObject }.firstOrNull {
            it.get("email").asString.equals(email, ignoreCase = true) && it.get("password").asString == password
        } ?: return obj("ok" to false, "message" to "البريد الإلكتروني أو كلمة المرور غير صحيحة")
        val token = UUID.randomUUID().toString()
        tokens[token] = student
        return obj("ok" to true, "token" to token, "message" to "تم تسجيل الدخول", "user" to publicUser(student))
    }

    private fun publicUser(s: JsonObject) = JsonObject().apply {
        listOf("id", "name", "email", "class_name").forEach { k -> s.get(k)?.let { add(k, it) } }
    }

    /** The weekly timetable laid on the week (Sunday to Saturday) that holds [date]. */
    private fun weekData(date: LocalDate): JsonObject {
        val from = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))
        val byDate = JsonObject()
        var count = 0
        for (i in 0L..6L) {
            val day = from.plusDays(i)
            val sessions = JsonArray()
            slots().filter { DayOfWeek.valueOf(it.get("weekday").asString) == day.dayOfWeek }
                .sortedBy { it.get("start").asString }
                .forEach { sessions.add(session(it, day)) }
            byDate.add(day.toString(), sessions)
            count += sessions.size()
        }
        return obj("ok" to true, "" to true, "range" to JsonArray().apply { add(from.toString()); add(from.plusDays(6).toString()) },
            "count" to count, "byDate" to byDate)
    }

    private fun session(slot: JsonObject, day: LocalDate): JsonObject {
        val start = day.atTime(LocalTime.parse(slot.get("start").asString))
        val end = day.atTime(LocalTime.parse(slot.get("end").asString))
        val now = LocalDateTime.now()
        val online = slot.get("delivery_mode").asString == "online"
        return obj(
            "" to sessionId(slot, day),
            "subject_name_ar" to slot.get("subject_name_ar").asString,
            "subject_name_en" to slot.get("subject_name_en").asString,
            "teacher_name" to slot.get("teacher_name").asString,
            "session_date" to day.toString(),
            "start_at" to start.format(STAMP),
            "end_at" to end.format(STAMP),
            "delivery_mode" to slot.get("delivery_mode").asString,
            "location" to slot.get("location").asString,
            "teams_join_url" to if (online) slot.get("join_url").asString else "",
            "recording_url" to slot.get("recording_url")?.asString.orEmpty(),
            "status" to when {
                now.isAfter(end) -> "finished"
                now.isBefore(start) -> "scheduled"
                else -> "live"
            },
        )
    }

    /** A session's id names its timetable slot and its day. */
    private fun sessionId(slot: JsonObject, day: LocalDate) = slot.get("id").asInt * ID_DAYS + (day.toEpochDay() % ID_DAYS).toInt()

    private fun joinSession(id: Int): JsonObject {
        val slot = slots().firstOrNull { it.get("id").asInt == id / ID_DAYS }
            ?: return obj("ok" to false, "message" to "الحصة غير موجودة")
        if (slot.get("delivery_mode").asString != "online") return obj("ok" to false, "message" to "هذه الحصة حضورية وليست أونلاين")
        return obj("ok" to true, "join_url" to slot.get("join_url").asString)
    }

    private fun attendance(date: LocalDate, limit: Int?): JsonObject {
        val out = JsonArray()
        arr(data, "attendance").map { it.asJsonObject }.filter { it.get("date").asString == date.toString() }
            .take(limit ?: Int.MAX_VALUE)
            .forEach { rec ->
                val slot = slots().first { it.get("id").asInt == rec.get("slot").asInt }
                val start = date.atTime(LocalTime.parse(slot.get("start").asString))
                out.add(obj(
                    "subject_name" to slot.get("subject_name_ar").asString,
                    "teacher_name" to slot.get("teacher_name").asString,
                    "attendance_status" to rec.get("status").asString,
                    "note" to rec.get("note"),
                    "marked_at" to start.plusMinutes(5).format(STAMP),
                    "start_at" to start.format(STAMP),
                    "end_at" to date.atTime(LocalTime.parse(slot.get("end").asString)).format(STAMP),
                ))
            }
        return obj("ok" to true, "attendance" to out)
    }

    private fun examRow(email: String, exam: JsonObject): JsonObject {
        val attempt = attempts[email to exam.get("id").asInt]
        return obj(
            "id" to exam.get("id").asInt,
            "attempted" to if (attempt != null) 1 else 0,
            "exam_name" to exam.get("exam_name").asString,
            "subject_name" to exam.get("subject_name").asString,
            "questions_count" to exam.getAsJsonArray("questions").size(),
            "duration_seconds" to exam.get("duration_seconds").asInt,
            "pass_percent" to exam.get("pass_percent").asDouble,
            "available_from" to exam.get("available_from"),
            "available_to" to exam.get("available_to"),
            "attempt_percent" to attempt?.get("attempt_percent"),
            "earned_points" to attempt?.get("earned_points"),
            "total_points" to totalPoints(exam),
        )
    }

    /** The questions and their choices, without the right answers. */
    private fun examData(id: Int): JsonObject {
        val exam = exams().firstOrNull { it.get("id").asInt == id }
            ?: return obj("ok" to false, "message" to "الاختبار غير موجود")
        val questions = JsonArray()
        val choicesMap = JsonObject()
        for (q in exam.getAsJsonArray("questions").map { it.asJsonObject }) {
            questions.add(obj("id" to q.get("id").asInt, "type" to q.get("type").asString,
                "question_no" to q.get("question_no").asInt, "question_html" to q.get("question_html")))
            q.getAsJsonArray("choices")?.let { choicesMap.add(q.get("id").asString, it.deepCopy()) }
        }
        return obj("ok" to true, "message" to exam.get("exam_name").asString, "questions" to questions, "choicesMap" to choicesMap)
    }

    /** Grades each answer against the right one (single, tf, multiple, text) and keeps the attempt. */
    private fun submitExam(email: String, id: Int, body: JsonObject): JsonObject {
        val exam = exams().firstOrNull { it.get("id").asInt == id }
            ?: return obj("ok" to false, "message" to "الاختبار غير موجود")
        val answers = body.getAsJsonObject("answers") ?: JsonObject()
        var earned = 0.0
        for (q in exam.getAsJsonArray("questions").map { it.asJsonObject }) {
            val given = answers.getAsJsonObject(q.get("id").asString) ?: continue
            val right = q.get("answer")
            val correct = when (q.get("type").asString) {
                "single" -> given.get("choice_id")?.asInt == right.asInt
                "tf" -> given.get("value")?.asInt == right.asInt
                "multiple" -> given.getAsJsonArray("choice_ids")?.map { it.asInt }?.toSet() == right.asJsonArray.map { it.asInt }.toSet()
                else -> given.get("text")?.asString?.trim().equals(right.asString.trim(), ignoreCase = true)
            }
            if (correct) earned += q.get("points").asDouble
        }
        val total = totalPoints(exam)
        val attempt = obj(
            "exam_id" to id,
            "answers" to answers,
            "earned_points" to earned,
            "total_points" to total,
            "attempt_percent" to if (total > 0) earned * 100 / total else 0.0,
            "submitted_at" to LocalDateTime.now().format(STAMP),
        )
        attempts[email to id] = attempt
        return attempt.deepCopy().apply { addProperty("ok", true) }
    }

    private fun markRead(body: JsonObject): JsonObject {
        val id = body.get("id")?.asInt
        val all = body.get("all")?.asBoolean == true
        arr(data, "notifications").map { it.asJsonObject }
            .filter { all || it.get("id").asInt == id }
            .forEach { it.addProperty("read", true) }
        return obj("ok" to true, "unread_count" to unreadCount())
    }

    private fun unreadCount() = arr(data, "notifications").count { !it.asJsonObject.get("read").asBoolean }

    private fun totalPoints(exam: JsonObject) = exam.getAsJsonArray("questions").sumOf { it.asJsonObject.get("points").asDouble }

    private fun slots() = arr(data, "timetable").map { it.asJsonObject }

    private fun exams() = arr(data, "exams").map { it.asJsonObject }

    private fun send(ex: HttpExchange, status: Int, body: JsonObject) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private const val ID_DAYS = 100_000

        /** The data file beside this source (the build runs from the project's root). */
        fun defaultData(): JsonObject = JsonParser.parseString(File("stubs/school-data.json").readText()).asJsonObject

        private fun arr(o: JsonObject, key: String): JsonArray = o.getAsJsonArray(key) ?: JsonArray()

        private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply {
            for ((k, v) in pairs) when (v) {
                null -> add(k, null)
                is JsonElement -> add(k, v)
                is Boolean -> addProperty(k, v)
                is Number -> addProperty(k, v)
                else -> addProperty(k, v.toString())
            }
        }
    }
}
