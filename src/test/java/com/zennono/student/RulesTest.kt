/*
 * Checks the rules behind the screens call by call: day tabs, session parsing, when a lecture ends
 * or may be joined, which session home features, and the byte and time labels. It then grades
 * ExamSubmitter's answers on a SchoolServer of its own.
 */
package com.zennono.student

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zennono.student.data.ApiProvider
import com.zennono.student.data.LoginRequest
import com.zennono.student.data.SessionHolder
import com.zennono.student.ui.formatBytes
import com.zennono.student.ui.screens.ExamSubmitter
import com.zennono.student.ui.screens.SessionPickKind
import com.zennono.student.ui.screens.SessionUi
import com.zennono.student.ui.screens.buildDayTabs
import com.zennono.student.ui.screens.canJoinSession
import com.zennono.student.ui.screens.formatTimeHm
import com.zennono.student.ui.screens.parseSessionsForDate
import com.zennono.student.ui.screens.pickSession
import com.zennono.student.ui.screens.sessionEnded
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SchoolServer
import java.text.SimpleDateFormat
import java.util.Locale

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun json(s: String) = JsonParser.parseString(s).asJsonObject

    /**
     * Reads the stamp in the JVM's default zone, so parsed session times are expected as local
     * time.
     */
    private fun ms(stamp: String) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(stamp)!!.time

    @Test
    fun dayTabsFollowTheRangeElseTheDatesElseNone() {
        // With the empty-named flag true, a range gives each day from first to last inclusive: 13
        // to 19 is seven tabs.
        val ranged = buildDayTabs(json("""{"": true, "range": ["2026-12-13", "2026-12-19"], "byDate": {}}"""))
        assertEquals((13..19).map { "2026-12-$it" }, ranged.map { it.dateKey })
        assertEquals(13, ranged.first().dayNumber)
        // Without a range the tabs come from the byDate keys, sorted: 15 then 14 gives 14, 15.
        val byDate = buildDayTabs(json("""{"": true, "byDate": {"2026-12-15": [], "2026-12-14": []}}"""))
        assertEquals(listOf("2026-12-14", "2026-12-15"), byDate.map { it.dateKey })
        // No tabs when that flag is missing, when the range runs backwards, or when there is no
        // object.
        assertEquals(emptyList<Any>(), buildDayTabs(json("""{"range": ["2026-12-13", "2026-12-19"]}""")))
        assertEquals(emptyList<Any>(), buildDayTabs(json("""{"": true, "range": ["2026-12-19", "2026-12-13"]}""")))
        assertEquals(emptyList<Any>(), buildDayTabs(null))
    }

    @Test
    fun sessionsOfADateAreParsedWithTheirFallbacks() {
        // The entry that is not an object is skipped, as single() below shows.
        val data = json("""{"byDate": {"2026-12-14": [
            {"": 7, "subject_name_ar": " ", "subject_name_en": "Physics", "teacher_name": "T", "delivery_mode": "Online",
             "start_at": "2026-12-14 08:00:00", "end_at": "08:45", "session_date": "2026-12-14",
             "teams_recording_url": "https://rec", "teams_join_url": "https://join", "status": "scheduled"},
            "not an object"]}}""")
        val s = parseSessionsForDate(data, "2026-12-14").single()
        // A blank Arabic name falls back to the English one, and Online with a capital still
        // counts as online.
        assertEquals("Physics", s.subject)
        assertTrue(s.isOnline)
        assertEquals(7, s.sessionId)
        assertEquals("https://rec", s.recordingUrl)
        assertEquals("https://join", s.teamsJoinUrl)
        assertEquals(ms("2026-12-14 08:00:00"), s.startAtMs)
        // An end given as 08:45 alone is completed from session_date.
        assertEquals(ms("2026-12-14 08:45:00"), s.endAtMs)
        assertEquals(emptyList<SessionUi>(), parseSessionsForDate(data, "2026-12-15"))
    }

    @Test
    fun lectureStateEndsByStatusOrTimeAndJoinOpensTenMinutesEarly() {
        val start = 10_000_000L
        val online = SessionUi("S", "T", "", true, null, sessionId = 5, startAtMs = start, endAtMs = start + 2_700_000)
        // A finished status ends it even at its start; by time it ends once past endAtMs, and
        // never when endAtMs is 0.
        assertTrue(sessionEnded(online.copy(status = "Finished"), start))
        assertTrue(sessionEnded(online, online.endAtMs + 1))
        assertFalse(sessionEnded(online, start))
        assertFalse(sessionEnded(online.copy(endAtMs = 0), start * 10))
        // Joining opens 600,000 ms (ten minutes) before start, not one ms earlier, and lasts
        // through endAtMs, only for online sessions with a non-zero id.
        assertFalse(canJoinSession(online, start - 600_001))
        assertTrue(canJoinSession(online, start - 600_000))
        assertTrue(canJoinSession(online, online.endAtMs))
        assertFalse(canJoinSession(online, online.endAtMs + 1))
        assertFalse(canJoinSession(online.copy(isOnline = false), start))
        assertFalse(canJoinSession(online.copy(sessionId = 0), start))
    }

    @Test
    fun featuredSessionIsOngoingElseTheNextElseNone() {
        // pickSession hands back the JsonObject of the chosen pair, hence the identity checks with
        // ===.
        fun s(start: Long, end: Long) = JsonObject() to SessionUi("S", "T", "", false, null, startAtMs = start, endAtMs = end)
        val done = s(100, 200)
        val now = s(300, 500)
        val later = s(900, 1000)
        val soon = s(600, 700)
        // At 400 only now (300 to 500) is running, and it wins though listed last.
        assertEquals(SessionPickKind.ONGOING, pickSession(listOf(done, later, now), 400).kind)
        assertTrue(pickSession(listOf(done, later, now), 400).session === now.first)
        // At 550 nothing is running, and soon (600) beats later (900).
        assertTrue(pickSession(listOf(done, later, soon), 550).session === soon.first)
        assertEquals(SessionPickKind.UPCOMING, pickSession(listOf(done, later, soon), 550).kind)
        // At 500 now has just ended, its end being exclusive here, and nothing starts after it.
        assertEquals(SessionPickKind.NONE, pickSession(listOf(done, now), 500).kind)
        assertEquals(null, pickSession(emptyList(), 0).session)
    }

    @Test
    fun bytesAndAttendanceTimesAreLabelled() {
        // Sizes step by 1024 with one decimal: 1536 is 1.5, 5 × 1024 × 1024 is 5.0 one unit up,
        // and 0 gives a dash.
        assertEquals("—", formatBytes(0))
        assertEquals("512 بايت", formatBytes(512))
        assertEquals("1.5 ك.ب", formatBytes(1536))
        assertEquals("5.0 م.ب", formatBytes(5L * 1024 * 1024))
        // Any date and the seconds are dropped for a 12-hour clock: 00:30 is 12:30 before noon,
        // 12:00 and 13:05 are after noon.
        assertEquals("12:30 ص", formatTimeHm("2026-12-14 00:30:00"))
        assertEquals("12:00 م", formatTimeHm("12:00"))
        assertEquals("1:05 م", formatTimeHm("13:05:00"))
        // Blank gives a dash; 9:0 comes back as given, and a non-numeric stamp keeps its first two
        // parts.
        assertEquals("—", formatTimeHm(" "))
        assertEquals("9:0", formatTimeHm("9:0"))
        assertEquals("ab:cd", formatTimeHm("ab:cd:ef"))
    }

    @Test
    fun examSubmitterSendsEachTypeAsTheServerGradesIt() {
        // ApiProvider and SessionHolder are shared objects, so finally clears the token for later
        // tests.
        val server = SchoolServer().start()
        try {
            ApiProvider.setBaseUrl(server.baseUrl)
            runBlocking {
                SessionHolder.bearerToken = ApiProvider.api.login(LoginRequest("student@school.test", "secret123")).token
                val questions = ApiProvider.api.getExamData(11).getAsJsonArray("questions")
                var submitted = false
                val busy = mutableStateOf(false)
                val error = mutableStateOf<String?>(null)
                // Answers go under question ids 101 single, 102 tf, 103 multiple and 104 text; a
                // null argument leaves that map empty.
                fun submitter(single: Int?, tf: Int?, multi: Set<Int>?, text: String?) = ExamSubmitter(
                    questions,
                    mutableStateMapOf<Int, Int>().apply { tf?.let { put(102, it) } },
                    mutableStateMapOf<Int, Int>().apply { single?.let { put(101, it) } },
                    mutableStateMapOf<Int, Set<Int>>().apply { multi?.let { put(103, it) } },
                    mutableStateMapOf<Int, String>().apply { text?.let { put(104, it) } },
                    11, { submitted = true }, busy, error,
                )
                // Choices given out of order and padded text still earn all 6.0 points, because
                // the server compares choice sets and trims text.
                submitter(1002, 1, setOf(1033, 1031), " مثلث ").submit()
                assertTrue(submitted)
                assertEquals(null, error.value)
                assertEquals(6.0, ApiProvider.api.reviewExam(11).get("earned_points").asDouble, 0.0)

                // Unanswered choices are left out; an unanswered text goes as "".
                submitter(null, null, emptySet(), null).submit()
                // The server keeps only the latest attempt per student and exam, so this review is
                // of the empty submission.
                val review = ApiProvider.api.reviewExam(11)
                assertEquals(0.0, review.get("earned_points").asDouble, 0.0)
                assertEquals(json("""{"104": {"text": ""}}"""), review.getAsJsonObject("answers"))
                assertFalse(busy.value)
            }
        } finally {
            server.stop()
            SessionHolder.bearerToken = null
        }
    }
}
