/*
 * Logs in through AppTestBase and walks each screen from the bottom bar or from home, checking
 * what it lists and what its buttons open. Most tests start from SchoolServer's default data and
 * add rows to bend one case, such as nulls in optional fields, an exam with id 0, or attendance
 * around today.
 */
package com.zennono.student

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SchoolServer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** Each screen's job from StudentRoot, logged in against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTestBase() {
    /**
     * The week is taken to start on Sunday, as the server's week-data does, so the day numbers
     * here match the tabs.
     */
    private val today = LocalDate.now()
    private val sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY))

    /**
     * Clicks the one node with exactly that text; Compose's test API throws if none or several
     * match.
     */
    private fun open(label: String) = compose.onNodeWithText(label).performClick()

    private fun startedUrl() = shadowOf(app).nextStartedActivity?.data?.toString()

    @Test
    fun weekShowsThisWeeksDaysAndThePickedDaysSessions() {
        logIn()
        open("الجدول")
        waitFor("جدول الأسبوع")
        // All seven days of this week show as tabs.
        for (i in 0L..6L) waitFor(sunday.plusDays(i).dayOfMonth.toString())
        open(sunday.dayOfMonth.toString())
        waitFor("اللغة العربية")
        // Picking Monday replaces Sunday's list rather than adding to it, as the Arabic lesson's
        // count of zero shows.
        open(sunday.plusDays(1).dayOfMonth.toString())
        waitFor("اللغة الإنجليزية")
        assertEquals(0, count("اللغة العربية"))
    }

    @Test
    fun lecturesBrowseWeeksJoinAnOnlineSessionAndOpenItsRecording() {
        val data = SchoolServer.defaultData()
        data.add("timetable", JsonArray().apply {
            // An all-day online slot today with a join link and a recording link, so its card
            // offers both.
            add(slot(4, today, "00:00:00", "23:59:59", "الجغرافيا", "https://meet.school.test/geo", "https://video.school.test/geo"))
        })
        logIn(data)
        // The floating button is matched as the clickable node with neither text nor a content
        // description.
        compose.onNode(SemanticsMatcher("the floating button") { !it.config.contains(SemanticsProperties.Text) } and hasClickAction()
            and SemanticsMatcher("no description") { !it.config.contains(SemanticsProperties.ContentDescription) }).performClick()
        waitFor("الجغرافيا")
        compose.onNodeWithText("انضم للحصة").performScrollTo().performClick()
        // The join link opens asynchronously, so the test polls Robolectric for up to 10 s before
        // reading it.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("https://meet.school.test/geo", startedUrl())
        compose.onNodeWithText("مشاهدة التسجيل").performScrollTo().performClick()
        assertEquals("https://video.school.test/geo", startedUrl())

        compose.onNodeWithContentDescription("الأسبوع التالي").performClick()
        // The range label runs Sunday to Saturday: next week is Sunday+7 to Sunday+13, and two
        // steps back reach last week.
        waitFor("${sunday.plusDays(7)}  →  ${sunday.plusDays(13)}")
        compose.onNodeWithContentDescription("الأسبوع السابق").performClick()
        compose.onNodeWithContentDescription("الأسبوع السابق").performClick()
        waitFor("${sunday.minusDays(7)}  →  ${sunday.minusDays(1)}")
    }

    @Test
    fun subjectsLibraryAndNotificationsListTheirItems() {
        val data = SchoolServer.defaultData()
        // A file whose optional fields come as null, in a subject without a code and in a folder.
        fun file(title: String) = JsonObject().apply {
            addProperty("title_ar", title); listOf("title_en", "size_bytes", "mime", "file_name").forEach { add(it, JsonNull.INSTANCE) }
        }
        data.getAsJsonArray("subjects").add(JsonObject().apply {
            addProperty("name", "الكيمياء"); add("code", JsonNull.INSTANCE); add("files", JsonArray().apply { add(file("تجارب المختبر")) })
        })
        data.getAsJsonArray("library").add(JsonObject().apply { addProperty("name", "ملخصات"); add("files", JsonArray().apply { add(file("ملخص الكسور")) }) })
        data.getAsJsonArray("notifications").add(JsonObject().apply {
            addProperty("id", 4); add("title", JsonNull.INSTANCE); add("body", JsonNull.INSTANCE); addProperty("read", true)
        })
        logIn(data)
        open("المواد")
        waitFor("ملخص الوحدة الأولى")
        // Default data gives the code, teacher, a 240.0 size and an empty subject; the added
        // chemistry file with null fields still shows its title.
        listOf("الرياضيات", "رمز المادة: MATH-10", "أ. خالد منصور", "240.0 ك.ب", "لا توجد ملفات للطلاب في هذه المادة", "الكيمياء", "تجارب المختبر")
            .forEach { waitFor(it) }
        // The library is opened from home, not from the bottom bar.
        open("الرئيسية")
        open("المكتبة")
        waitFor("كتاب الرياضيات")
        listOf("كتب مقررة", "5.0 م.ب", "أوراق عمل", "لا توجد ملفات في هذا المجلد", "ملخص الكسور").forEach { waitFor(it) }
        // Back leaves the library for home, whose log-out button marks it.
        pressBack()
        waitFor("تسجيل الخروج")
        open("الإشعارات")
        // The notification with a null title is shown as a dash.
        listOf("اختبار جديد", "تسجيل محاضرة", "اجتماع أولياء الأمور يوم الخميس", "—").forEach { waitFor(it) }
    }

    @Test
    fun examIsTakenSubmittedAndShownAttemptedWithItsScore() {
        // Not yet attempted, the row's scores come as null; a question may come without its HTML.
        val data = SchoolServer.defaultData()
        data.getAsJsonArray("exams")[0].asJsonObject.getAsJsonArray("questions")[1].asJsonObject.add("question_html", JsonNull.INSTANCE)
        logIn(data)
        open("اختبارات")
        waitFor("اختبار الرياضيات القصير")
        open("اختبار الرياضيات القصير")
        waitFor("تسليم")
        val radios = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))
        // The indices count radio buttons and checkboxes across the whole exam in default-data
        // order; the trailing notes are the picked choices, which together with the text answer
        // are all correct.
        radios[1].performScrollTo().performClick() // 56
        radios[3].performScrollTo().performClick() // true
        val boxes = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))
        boxes[0].performScrollTo().performClick() // 4
        boxes[2].performScrollTo().performClick() // 10
        field("الإجابة").performScrollTo().performTextInput("مثلث")
        compose.onNodeWithText("تسليم").performScrollTo().performClick()
        waitFor("تم الأداء")
        // All answers right gives 100.0 percent and 6.0 of 6.0 points, confirmed on the server
        // too.
        waitFor("درجتك: 100.0٪")
        waitFor("النقاط: 6.0 من 6.0")
        assertEquals(6.0, serverGet("api/v1/student/review-exam/11").get("earned_points").asDouble, 0.0)
    }

    @Test
    fun examWithAnInvalidIdShowsItsError() {
        val data = SchoolServer.defaultData()
        // The second exam gets id 0 and no end date.
        data.getAsJsonArray("exams")[1].asJsonObject.apply { addProperty("id", 0); add("available_to", JsonNull.INSTANCE) }
        logIn(data)
        open("اختبارات")
        waitFor("اختبار الفيزياء")
        waitFor("2026-12-10 08:00:00") // open-ended: the start alone
        open("اختبار الفيزياء")
        // Opening it shows the invalid-id error.
        waitFor("معرّف الاختبار غير صالح")
    }

    @Test
    fun attendanceStepsThroughDaysWithTheirStatusLabels() {
        val data = SchoolServer.defaultData()
        data.add("attendance", JsonArray().apply {
            // Three records on slot 2 around today; with no note property, the server's rec.get
            // gives null, which it sends as null.
            listOf(today to "present", today.minusDays(1) to "absent", today.plusDays(1) to "excused").forEach { (d, st) ->
                // No note: the server sends it as null.
                add(JsonObject().apply { addProperty("date", d.toString()); addProperty("slot", 2); addProperty("status", st) })
            }
        })
        logIn(data)
        open("الحضور")
        waitFor("حاضر")
        // Back a day reaches yesterday's absence, then two steps forward reach tomorrow's excused
        // absence.
        compose.onNodeWithContentDescription("اليوم السابق").performClick()
        waitFor("غائب")
        waitFor(today.minusDays(1).toString())
        compose.onNodeWithContentDescription("اليوم التالي").performClick()
        compose.onNodeWithContentDescription("اليوم التالي").performClick()
        waitFor("غياب بعذر")
        // The slot's start and end go through the 12-hour labels, 9:00 and 9:45 before noon.
        waitFor("9:00 ص — 9:45 ص")
    }

    @Test
    fun bottomBarMovesBetweenItsRoutes() {
        logIn()
        // Each tab is recognised by its own header text.
        open("المواد"); waitFor("المواد والملفات")
        open("اختبارات"); waitFor("الاختبارات المعيّنة لك في العام الحالي")
        open("الحضور"); waitFor("سجل الحصص لهذا اليوم")
        open("الجدول"); waitFor("جدول الأسبوع")
        open("الرئيسية"); waitFor("تسجيل الخروج")
        // Off the main tabs the bar is gone, and back returns home.
        open("المكتبة"); waitFor("مجلدات وملفات صفّك")
        assertEquals(0, count("الحضور"))
        pressBack(); waitFor("الحضور")
    }
}
