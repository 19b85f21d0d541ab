/*
 * Checks the home screen against a SchoolServer: an all-day session is featured as ongoing,
 * notification links open or route and are marked read, and school events open their link. Opened
 * URLs come from Robolectric's record of started activities.
 */
package com.zennono.student

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.SchoolServer
import java.time.LocalDate

/** Home: today's featured session, the notifications bell and panel, school events. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : AppTestBase() {
    /**
     * Asks the server's poll route, so a test can wait until a background mark-read has landed.
     */
    private fun unreadOnServer() = serverGet("api/v1/student/notifications/poll").get("unread_count").asInt

    /**
     * Takes the next recorded activity start off Robolectric's queue, so each call sees a link
     * only once; null if nothing was started.
     */
    private fun startedUrl() = shadowOf(app).nextStartedActivity?.data?.toString()

    @Test
    fun homeFeaturesTheSessionGoingOnToday() {
        val data = SchoolServer.defaultData()
        // A slot from 00:00:00 to 23:59:59 today is ongoing whenever the test runs.
        data.add("timetable", JsonArray().apply { add(slot(9, LocalDate.now(), "00:00:00", "23:59:59", "الأحياء")) })
        logIn(data)
        waitFor("الأحياء")
        compose.onNodeWithText("جارية الآن").assertExists()
    }

    @Test
    fun bellCountsUnreadAndThePanelMarksThemRead() {
        logIn()
        waitFor("2")
        compose.onNodeWithContentDescription("جرس الإشعارات").performClick()
        waitFor("تسجيل محاضرة")
        compose.onNodeWithText("تسجيل محاضرة").performClick()
        waitFor("1")
        // Opening the http link also marks that notification read, so the badge drops from 2 to 1.
        assertEquals("https://video.school.test/recordings/math-10a", startedUrl())
        compose.waitUntil(5_000) { unreadOnServer() == 1 }

        compose.onNodeWithContentDescription("جرس الإشعارات").performClick()
        waitFor("تحديد الكل كمقروء")
        compose.onNodeWithText("تحديد الكل كمقروء").performClick()
        compose.waitUntil(5_000) { count("1") == 0 && unreadOnServer() == 0 }

        // A link that is not http(s) is an app route.
        compose.onNodeWithContentDescription("جرس الإشعارات").performClick()
        waitFor("اختبار جديد")
        compose.onNodeWithText("اختبار جديد").performClick()
        waitFor("الاختبارات المعيّنة لك في العام الحالي")
    }

    @Test
    fun schoolEventsFromTheApiOpenTheirLink() {
        logIn()
        waitFor("اليوم الرياضي")
        compose.onNodeWithText("اليوم الرياضي").performScrollTo().performClick()
        assertEquals("https://school.test/events/sports-day", startedUrl())
    }
}
