package com.zennono.student

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTestBase() {
    @Test
    fun startShowsTheLogInScreen() {
        launch()
        waitFor("دخول")
        field("عنوان الخادم").assertIsDisplayed()
        field("البريد الإلكتروني").assertIsDisplayed()
        field("كلمة المرور").assertIsDisplayed()
        compose.onNodeWithText("دخول").assertIsDisplayed()
    }

    @Test
    fun logInShowsHome() {
        logIn()
        compose.onNodeWithText("تسجيل الخروج").assertIsDisplayed()
    }
}
