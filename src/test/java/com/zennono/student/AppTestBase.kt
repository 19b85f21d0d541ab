/*
 * Shared harness for Robolectric UI tests. The usual order is startServer, then launch, then
 * interactions. launch may be called again to restart the activity. stopAll closes the activity
 * and stops the server after each test. The helpers find text fields by their label, wait on
 * either the compose clock or real time, and query the server directly over HTTP.
 */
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
import com.google.gson.JsonParser
import com.zennono.student.data.TokenStore
import com.zennono.student.data.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import stubs.SchoolServer
import java.net.HttpURLConnection
import java.net.URL

/**
 * What every app test starts from: an empty store (the app's DataStore outlives one test), the
 * stand-in server on a free port, and MainActivity launched as the launcher would.
 */
abstract class AppTestBase {
    /**
     * createEmptyComposeRule hosts no content itself; it attaches to the compose hierarchy of the
     * activity that launch() starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * lateinit because only tests that call startServer have a server; stopAll checks
     * isInitialized before stopping it.
     */
    lateinit var server: SchoolServer
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Read on each access; ApplicationProvider's context is cast to StudentApplication.
     */
    val app: StudentApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun emptyStore() {
        // runBlocking, so the clear finishes before the test body launches anything.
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
        // Closing the old scenario first makes a second call a restart of the activity, which
        // sessionOutlivesARestartAndLogOutRevokesTheToken relies on.
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * launch() must have been called first; otherwise the !! throws.
     */
    fun pressBack() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /**
     * Matches an editable node whose text includes the label, since the field's label counts as
     * that node's text.
     */
    fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    /** Fills the log-in screen (the server URL field pointed at the stand-in) and presses the button. */
    fun submitLogIn(email: String = "student@school.test", password: String = "secret123") {
        waitFor("دخول")
        // Replacement rather than input, because the URL field already holds the view model's
        // value. E-mail and password start empty, so plain input is enough for them.
        field("عنوان الخادم").performTextReplacement(server.baseUrl)
        field("البريد الإلكتروني").performTextInput(email)
        field("كلمة المرور").performTextInput(password)
        compose.onNodeWithText("دخول").performClick()
    }

    /** Starts the stand-in and the app, logs in and waits for home. */
    fun logIn(data: JsonObject = SchoolServer.defaultData()) {
        // Any data override reaches the server before the app starts.
        startServer(data)
        launch()
        submitLogIn()
        waitFor("تسجيل الخروج")
    }

    /** One weekly timetable slot for the stand-in's data. */
    fun slot(id: Int, day: java.time.LocalDate, start: String, end: String, subject: String, join: String = "", recording: String = "") =
        JsonObject().apply {
            // weekday is the DayOfWeek name, e.g. MONDAY. An empty join URL marks the slot
            // in_person; any other value marks it online.
            addProperty("id", id); addProperty("weekday", day.dayOfWeek.name)
            addProperty("start", start); addProperty("end", end)
            addProperty("subject_name_ar", subject); addProperty("subject_name_en", subject)
            addProperty("teacher_name", "أ. نور"); addProperty("delivery_mode", if (join.isEmpty()) "in_person" else "online")
            addProperty("location", "قاعة 5"); addProperty("join_url", join); addProperty("recording_url", recording)
        }

    /** Waits for what the app does off the compose clock (DataStore, the stand-in's state). */
    fun eventually(condition: () -> Boolean) {
        // 100 tries with 50 ms sleeps give the 5 s in the message, plus whatever time waitForIdle
        // takes.
        repeat(100) {
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not met in 5 s")
    }

    /**
     * Counts matching nodes without asserting, for checks on how many times a text appears.
     */
    fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** Asks the stand-in directly, as the student whose token the app saved. */
    fun serverGet(path: String, token: String? = runBlocking { TokenStore(app).readToken() }): JsonObject {
        // The token defaults to the one the app saved, read when the call is made. A null token
        // still sends "Bearer null".
        val conn = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        // A non-200 answer returns {"status": code} instead of throwing, so tests can assert on a
        // 401.
        if (conn.responseCode != 200) return JsonObject().apply { addProperty("status", conn.responseCode) }
        return JsonParser.parseString(conn.inputStream.reader().readText()).asJsonObject
    }

    /**
     * Waits up to 15 s on the compose clock for any node with the text. With substring set, part
     * of a node's text is enough.
     */
    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}
