/*
 * Exercises ApiProvider and SchoolEventsRepository directly, without any UI. ApiProvider and
 * SessionHolder are process-wide state, so each test sets the base URL and token it needs, and
 * stop() clears the token afterwards. loggedInTo starts a SchoolServer, points ApiProvider at it,
 * and stores the token returned by a real login call. One test uses a bare JDK HttpServer instead,
 * to record exactly which Authorization header each request carried.
 */
package com.zennono.student

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import com.zennono.student.data.ApiProvider
import com.zennono.student.data.LoginRequest
import com.zennono.student.data.SchoolEventsRepository
import com.zennono.student.data.SessionHolder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.SchoolServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Collections

/** ApiProvider's token and base URL, SchoolEventsRepository's public root, fallback and URLs. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Every started server is kept here, so stop() shuts it down even when an assertion fails.
     */
    private val servers = mutableListOf<SchoolServer>()

    @After
    fun stop() {
        servers.forEach { it.stop() }
        // Cleared because SessionHolder is shared by every test in the process.
        SessionHolder.bearerToken = null
    }

    /**
     * runBlocking because the API methods suspend.
     */
    private fun loggedInTo(server: SchoolServer) = runBlocking {
        servers += server.start()
        ApiProvider.setBaseUrl(server.baseUrl)
        SessionHolder.bearerToken = ApiProvider.api.login(LoginRequest("student@school.test", "secret123")).token
    }

    @Test
    fun bearerTokenGoesWithEveryCallButLogIn() {
        // Synchronized because the HttpServer handler runs on the server's own threads.
        val seen = Collections.synchronizedList(mutableListOf<String>())
        // Port 0 lets the OS pick a free port, which is read back from capture.address.
        val capture = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Records each call as the path after its last "student/" plus its Authorization header; a
        // missing header shows as "null". Every call is answered with {"ok":true}.
        capture.createContext("/") { ex ->
            seen += ex.requestURI.path.substringAfterLast("student/") + " " + ex.requestHeaders.getFirst("Authorization")
            val body = """{"ok":true}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        capture.start()
        try {
            // No scheme here, so setBaseUrl has to add one. The path after the port is kept, so
            // the calls go under it.
            ApiProvider.setBaseUrl("127.0.0.1:${capture.address.port}/zennono/public/index.php")
            SessionHolder.bearerToken = "tok-1"
            runBlocking {
                ApiProvider.api.login(LoginRequest("a@b.c", "p"))
                ApiProvider.api.profile()
                ApiProvider.api.weekData(null)
            }
        } finally {
            capture.stop(0)
        }
        // Log-in goes without the header even though a token is set; the other two calls carry it.
        assertEquals(listOf("login null", "profile Bearer tok-1", "week-data Bearer tok-1"), seen)
    }

    @Test
    fun baseUrlGetsSchemeAndTrailingSlash() {
        ApiProvider.setBaseUrl("  127.0.0.1:8080/zennono/public/index.php  ")
        assertEquals("http://127.0.0.1:8080/zennono/public/index.php/", ApiProvider.currentBaseUrl())
        // An https scheme and an existing trailing slash are kept as they are.
        ApiProvider.setBaseUrl("https://127.0.0.1/zennono/public/index.php/")
        assertEquals("https://127.0.0.1/zennono/public/index.php/", ApiProvider.currentBaseUrl())
    }

    @Test
    fun publicRootIsCutFromTheBaseUrl() {
        // The root cuts everything from index.php on, or cuts a trailing api/ segment. With
        // neither, the base URL itself, with its slash, is the root.
        ApiProvider.setBaseUrl("http://127.0.0.1/zennono/public/index.php/")
        assertEquals("http://127.0.0.1/zennono/public/", SchoolEventsRepository.publicStaticRootUrl())
        ApiProvider.setBaseUrl("http://127.0.0.1/zennono/public/api/")
        assertEquals("http://127.0.0.1/zennono/public/", SchoolEventsRepository.publicStaticRootUrl())
        ApiProvider.setBaseUrl("http://127.0.0.1/app")
        assertEquals("http://127.0.0.1/app/", SchoolEventsRepository.publicStaticRootUrl())
    }

    @Test
    fun eventsComeFromTheApiWithUrlsResolvedAgainstThePublicRoot() {
        // An event whose title and subtitle come as null takes its title from its file's name.
        val server = SchoolServer(SchoolServer.defaultData().apply {
            // Appended after the default events, so it comes second in the result.
            getAsJsonArray("school_events").add(JsonObject().apply {
                add("title", JsonNull.INSTANCE); add("subtitle", JsonNull.INSTANCE); addProperty("image", "uploads/events/open-day.jpg")
            })
        })
        loggedInTo(server)
        // The public root is everything before index.php, matching publicStaticRootUrl's cut.
        val root = server.baseUrl.substringBefore("index.php")
        val events = runBlocking { SchoolEventsRepository.fetchEvents() }
        // The null-title event takes its file name without folder or extension:
        // uploads/events/open-day.jpg gives open-day.
        assertEquals(listOf("اليوم الرياضي", "open-day"), events.map { it.title })
        val event = events[0]
        assertEquals("اليوم الرياضي", event.title)
        // The API's relative image path is resolved against the public root, while an absolute
        // link is kept as is.
        assertEquals(root + "uploads/events/sports-day.jpg", event.imageUrl)
        assertEquals("https://school.test/events/sports-day", event.linkUrl)
    }

    @Test
    fun eventsFallBackToThePublicRootFileWhenTheApiGivesNone() {
        // An empty school_events list makes fetchEvents read a file under the public root instead,
        // which yields one event.
        val server = SchoolServer(SchoolServer.defaultData().apply { add("school_events", JsonArray()) })
        loggedInTo(server)
        val event = runBlocking { SchoolEventsRepository.fetchEvents() }.single()
        assertEquals("معرض العلوم", event.title)
        assertEquals(server.baseUrl.substringBefore("index.php") + "school-event/science-fair.jpg", event.imageUrl)
    }
}
