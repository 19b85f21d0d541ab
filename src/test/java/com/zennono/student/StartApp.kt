/*
 * Runs the app as a launcher rather than a check: it starts SchoolServer, stores its URL in
 * TokenStore before MainActivity launches, and prints the semantics tree's text after each screen
 * settles. The optional log-in reuses AppTestBase's submitLogIn.
 */
package com.zennono.student

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zennono.student.data.TokenStore
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SchoolServer

/**
 * The app's start in its host here, Robolectric (not part of the test run): `mvn -B test -Dtest=StartApp`.
 * Starts the stand-in server on 127.0.0.1 (-Dstub.port, a free port by default), sets the app's
 * server URL setting to it, launches StudentApplication and MainActivity and prints the text on the
 * screen. With -Dstart.email and -Dstart.password it then logs in and prints home.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : AppTestBase() {
    @Test
    fun start() {
        // Port 0 lets the system pick a free port; the property overrides it.
        server = SchoolServer().start(Integer.getInteger("stub.port", 0))
        runBlocking { TokenStore(ApplicationProvider.getApplicationContext()).saveServerUrl(server.baseUrl) }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("دخول")
            printScreen("Log-in screen, the stand-in server at ${server.baseUrl}")
            // Without the email property the run ends after the log-in screen.
            val email = System.getProperty("start.email") ?: return
            submitLogIn(email, System.getProperty("start.password").orEmpty())
            // runCatching keeps a failed log-in from ending the run, so the screen is still
            // printed.
            runCatching { waitFor("تسجيل الخروج") }
            printScreen("After log-in")
        }
    }

    private fun printScreen(title: String) {
        // Lets the screen's requests to the stand-in come back before it is read.
        repeat(20) { Thread.sleep(100); compose.waitForIdle() }
        println("==== $title")
        lines(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
    }

    /**
     * Walks the unmerged tree depth first, writing each node's text, then any edited text in
     * brackets and descriptions in parentheses, before its children's lines.
     */
    private fun lines(node: SemanticsNode): List<String> {
        val c = node.config
        val own = listOfNotNull(
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
            c.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        )
        return own + node.children.flatMap(::lines)
    }
}
