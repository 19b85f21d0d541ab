/*
 * Drives the real activity through AppTestBase against a local SchoolServer. Each test checks both
 * what the UI shows and what TokenStore persisted. Every test starts from an empty DataStore. Home
 * is recognised by the log-out shortcut's label. store() builds a new TokenStore for each read.
 */
package com.zennono.student

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zennono.student.data.TokenStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, log-in, staying logged in, log-out and the language switch. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTestBase() {
    private fun store() = TokenStore(app)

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
    fun logInShowsHomeAndSavesTheToken() {
        logIn()
        compose.onNodeWithText("تسجيل الخروج").assertIsDisplayed()
        // The server URL typed into the form is persisted along with the token.
        assertEquals(server.baseUrl, runBlocking { store().readServerUrl() })
        assert(!runBlocking { store().readToken() }.isNullOrBlank())
    }

    @Test
    fun wrongPasswordShowsTheServersMessageAndStaysOnLogIn() {
        startServer()
        launch()
        // submitLogIn fills the URL from server.baseUrl, so only the password is wrong here.
        submitLogIn(password = "wrong")
        waitFor("البريد الإلكتروني أو كلمة المرور غير صحيحة")
        compose.onNodeWithText("دخول").assertExists()
        assertEquals(null, runBlocking { store().readToken() })
        // A malformed address shows its error on each try, and is not saved.
        field("عنوان الخادم").performTextReplacement("http://school host/")
        // Pressed twice to show the error returns on a second try too. Nothing is typed between
        // the presses, so clearError is never triggered in between.
        repeat(2) {
            compose.onNodeWithText("دخول").performClick()
            waitFor("Invalid URL host", substring = true)
        }
        // The saved URL is still server.baseUrl from the wrong-password try, even though the field
        // now holds the malformed address.
        assertEquals(server.baseUrl, runBlocking { store().readServerUrl() })
    }

    @Test
    fun sessionOutlivesARestartAndLogOutRevokesTheToken() {
        logIn()
        val token = runBlocking { store().readToken() }
        // Relaunching with the token in DataStore must skip the log-in screen and go straight to
        // home.
        launch()
        waitFor("تسجيل الخروج")
        compose.onNodeWithText("تسجيل الخروج").performClick()
        waitFor("دخول")
        assertEquals(null, runBlocking { store().readToken() })
        // The server must also reject the old token: serverGet turns the non-200 answer into a
        // status of 401.
        assertEquals(401, serverGet("api/v1/student/profile", token).get("status").asInt)
    }

    @Test
    fun languageSwitchIsSavedForTheNextStart() {
        logIn()
        compose.onNodeWithText("English").performClick()
        eventually { runBlocking { store().readLocale() } == "en" }
        eventually { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "en" }
        // The next start reads the saved tag.
        app.onCreate()
        assertEquals("en", runBlocking { store().readLocale() })
        // Switching back checks that the saved tag is overwritten, not just set once.
        compose.onNodeWithText("العربية").performClick()
        eventually { runBlocking { store().readLocale() } == "ar" }
        eventually { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "ar" }
    }
}
