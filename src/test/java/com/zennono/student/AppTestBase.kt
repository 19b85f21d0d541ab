package com.zennono.student

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.zennono.student.data.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import stubs.SchoolServer

/**
 * What every app test starts from: an empty store (the app's DataStore outlives one test), the
 * stand-in server on a free port, and MainActivity launched as the launcher would.
 */
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var server: SchoolServer
    private var scenario: ActivityScenario<MainActivity>? = null
    val app: StudentApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun emptyStore() {
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    @After
    fun stopAll() {
        scenario?.close()
        if (::server.isInitialized) server.stop()
    }

    fun startServer(data: JsonObject = SchoolServer.defaultData()) {
        server = SchoolServer(data).start()
    }

    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    /** Fills the log-in screen (the server URL field pointed at the stand-in) and presses the button. */
    fun submitLogIn(email: String = "student@school.test", password: String = "secret123") {
        waitFor("دخول")
        field("عنوان الخادم").performTextReplacement(server.baseUrl)
        field("البريد الإلكتروني").performTextInput(email)
        field("كلمة المرور").performTextInput(password)
        compose.onNodeWithText("دخول").performClick()
    }

    /** Starts the stand-in and the app, logs in and waits for home. */
    fun logIn(data: JsonObject = SchoolServer.defaultData()) {
        startServer(data)
        launch()
        submitLogIn()
        waitFor("تسجيل الخروج")
    }

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
