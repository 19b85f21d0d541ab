/*
 * Loads the list of school events, first from the student API and then, if that fails or yields
 * nothing, from a fixed series of JSON URLs under the server's public root. Both sources go
 * through parseItems, which turns each entry into a SchoolEventItem. Media paths in those entries
 * are resolved against the root that publicStaticRootUrl derives from ApiProvider's current base
 * URL. Every failure is swallowed, so callers get an empty list rather than an exception.
 */
package com.zennono.student.data

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object SchoolEventsRepository {

    fun publicStaticRootUrl(): String {
        val base = ApiProvider.currentBaseUrl().trim()
        val lc = base.lowercase()
        val idx = lc.indexOf("index.php")
        if (idx >= 0) {
            return base.substring(0, idx).trimEnd('/') + "/"
        }
        // رابط /public/api/ → مجلد public
        val pubIdx = lc.lastIndexOf("/public/")
        if (pubIdx >= 0) {
            return base.substring(0, pubIdx + 7).trimEnd('/') + "/"
        }
        // With neither marker found, the base itself is the root, and its trailing slashes
        // collapse to one.
        val b = base.trimEnd('/')
        return if (b.endsWith("/")) b else "$b/"
    }

    private fun resolveUrl(publicRoot: String, path: String?): String? {
        if (path.isNullOrBlank()) return null
        val p = path.trim()
        if (p.startsWith("http://", ignoreCase = true) || p.startsWith("https://", ignoreCase = true)) {
            return p
        }
        val root = publicRoot.trimEnd('/')
        val rel = p.trimStart('/')
        val parts = rel.split('/').filter { it.isNotEmpty() }
        val builder = Uri.parse("$root/").buildUpon()
        parts.forEach { builder.appendPath(it) }
        return builder.build().toString()
    }

    /**
     * Yields null when the key is absent, JSON null, an object or array, or blank after trimming.
     * Numeric and boolean values come back as their text.
     */
    private fun jsonString(o: JsonObject, key: String): String? {
        val e = o.get(key) ?: return null
        if (!e.isJsonPrimitive) return null
        return e.asString?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Runs on the IO dispatcher because the fallback makes blocking OkHttp calls.
     */
    suspend fun fetchEvents(): List<SchoolEventItem> = withContext(Dispatchers.IO) {
        val root = publicStaticRootUrl()

        // The API first, then the public folder's JSON files below.
        val viaApi = runCatching {
            val j = ApiProvider.api.schoolEvents()
            parseItems(root, j)
        }.getOrNull()
        // An exception from the API call or the parse, or an empty list, falls through to the
        // static files.
        if (!viaApi.isNullOrEmpty()) return@withContext viaApi

        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        // These are tried in this order. The first URL that yields at least one item wins, and
        // later ones are not requested.
        val candidates = listOf(
            root + "school-event/auto.php",
            root + "school-events.json",
            root + "school-event.json",
            root + "school-event/school-events.json",
            root + "school-events/school-events.json",
        )

        for (url in candidates) {
            val list = fetchAndParseJson(client, root, url)
            if (list.isNotEmpty()) return@withContext list
        }
        emptyList()
    }

    /**
     * Maps every failure to an empty list: a non-2xx status, a missing or empty body, malformed
     * JSON or a top-level value that is not an object, and any network exception. The use block
     * closes the response on each path.
     */
    private fun fetchAndParseJson(client: OkHttpClient, root: String, url: String): List<SchoolEventItem> {
        return runCatching {
            val req = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching emptyList()
                val text = resp.body?.string() ?: return@runCatching emptyList()
                val json = Gson().fromJson(text, JsonObject::class.java) ?: return@runCatching emptyList()
                parseItems(root, json)
            }
        }.getOrElse { emptyList() }
    }

    /**
     * Reads the top-level items array, and a missing array gives an empty result. A non-array
     * value makes the cast throw, which both callers catch.
     */
    private fun parseItems(root: String, json: JsonObject): List<SchoolEventItem> {
        val arr = json.getAsJsonArray("items") ?: return emptyList()
        val out = mutableListOf<SchoolEventItem>()
        for (el in arr) {
            if (!el.isJsonObject) continue
            val o = el.asJsonObject
            val videoRaw = jsonString(o, "video")
            val imageRaw = jsonString(o, "image")
            // An entry with none of video, image or link has nothing to show and is dropped.
            if (videoRaw.isNullOrEmpty() && imageRaw.isNullOrEmpty() && jsonString(o, "link").isNullOrEmpty()) {
                continue
            }
            // Without a title, the file name of the video, or else the image, is used. An entry
            // with only a link gets an empty title.
            val title = jsonString(o, "title")
                ?: inferTitleFromPath(videoRaw ?: imageRaw)
            val subtitle = jsonString(o, "subtitle").orEmpty()
            out.add(
                SchoolEventItem(
                    title = title,
                    subtitle = subtitle,
                    imageUrl = resolveUrl(root, imageRaw),
                    videoUrl = resolveUrl(root, videoRaw),
                    linkUrl = resolveUrl(root, jsonString(o, "link")),
                )
            )
        }
        return out
    }

    /**
     * Returns the last path segment minus its final extension, so uploads/trip.final.jpg gives
     * trip.final. A path ending in a slash gives an empty string.
     */
    private fun inferTitleFromPath(path: String?): String {
        if (path.isNullOrBlank()) return ""
        val base = path.trim().substringAfterLast('/').substringBeforeLast('.')
        return base.takeIf { it.isNotBlank() } ?: ""
    }
}
