/*
 * Loads the subjects-and-files payload once from the API and shows it as a scrolling list of
 * cards, one per subject, each listing its teachers and its student files. SubjectsScreen keeps
 * three Compose states: a loading flag, an error message and the response object. A single
 * launched effect fills them, and the body shows exactly one outcome: a spinner, the error, an
 * unavailable notice, an empty notice or the card list. Each subject object goes to
 * SubjectBlockCard, which passes each file entry to SubjectFileRow. Fields are read from Gson
 * objects, so missing keys either hide a row or show a dash.
 */
package com.zennono.student.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zennono.student.data.ApiProvider
import com.zennono.student.ui.components.DashboardBottomOverlayInset
import com.zennono.student.ui.formatBytes
import com.zennono.student.ui.theme.AccentBlue
import com.zennono.student.ui.theme.NavyHeader
import com.zennono.student.ui.theme.ScreenBackground
import com.zennono.student.ui.theme.TextMuted

@Composable
fun SubjectsScreen() {
    // Starts true so the first frame shows the spinner before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<JsonObject?>(null) }

    // Keyed on Unit, so the request runs once when the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        loading = true
        try {
            data = ApiProvider.api.subjectsFiles()
        } catch (e: Exception) {
            // If the exception has no message, err stays null and data stays null, so the screen
            // shows the "no data" notice instead of an error.
            err = e.message
        }
        // Reached after both success and failure, so the spinner always gives way to one of the
        // other branches.
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp)
            .padding(bottom = 16.dp + DashboardBottomOverlayInset)
            .verticalScroll(rememberScrollState()),
    ) {
        WeekScheduleHeaderCard(
            title = "المواد والملفات",
            icon = Icons.Outlined.MenuBook,
            subtitle = "مواد صفّك والملفات المتاحة للطلاب",
        )

        // Branch order matters: loading wins, then an error, then the server's "ok" flag. For
        // example, {"ok": false} shows the unavailable notice, and {"ok": true, "subjects": []}
        // shows the empty notice.
        when {
            loading -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AccentBlue)
            }
            err != null -> Text(err!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(8.dp))
            // A missing "ok" key gives null, and null != true, so it falls into this notice just
            // like an explicit false.
            data?.get("ok")?.asBoolean != true ->
                Text("لا تتوفر بيانات المواد حالياً", color = TextMuted, modifier = Modifier.padding(24.dp))
            else -> {
                // data is non-null here because the previous branch only passes when "ok" was read
                // from it. A missing "subjects" key yields null, which the next check handles.
                val arr = data!!.getAsJsonArray("subjects")
                if (arr == null || arr.size() == 0) {
                    Text(
                        "لا توجد مواد أو ملفات مسجّلة",
                        color = TextMuted,
                        modifier = Modifier.padding(24.dp),
                    )
                } else {
                    // Each array element is read as an object. The Spacer's bottom padding puts a
                    // 12dp gap between cards.
                    for (el in arr) {
                        SubjectBlockCard(el.asJsonObject)
                        Spacer(Modifier.padding(bottom = 12.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun SubjectBlockCard(o: JsonObject) {
    // A blank or missing name is shown as a dash. A blank code stays empty and its line is left
    // out below.
    val name = jsonOptString(o, "name")?.trim().orEmpty().ifEmpty { "—" }
    val code = jsonOptString(o, "code")?.trim().orEmpty()
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(3.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(
                name,
                color = NavyHeader,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            if (code.isNotEmpty()) {
                Text("رمز المادة: $code", color = TextMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
            val teachers = o.getAsJsonArray("teachers")
            // The "teachers" heading appears whenever the array is non-empty, even if every entry
            // later turns out to have a blank name.
            if (teachers != null && teachers.size() > 0) {
                Text(
                    "المعلمون",
                    color = AccentBlue,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 12.dp),
                )
                for (t in teachers) {
                    // Entries whose trimmed teacher_name is empty or missing are skipped without
                    // leaving a gap.
                    val tn = t.asJsonObject.get("teacher_name")?.asString?.trim().orEmpty()
                    if (tn.isNotEmpty()) {
                        Row(
                            Modifier.padding(top = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Icon(
                                Icons.Outlined.Person,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = TextMuted,
                            )
                            Text(tn, color = NavyHeader.copy(alpha = 0.9f), fontSize = 13.sp)
                        }
                    }
                }
            }
            val files = o.getAsJsonArray("files")
            // When the files array is absent or empty, a notice replaces the section, so every
            // card ends with either file rows or that message.
            if (files != null && files.size() > 0) {
                Text(
                    "ملفات الطلاب",
                    color = AccentBlue,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 12.dp),
                )
                for (f in files) {
                    SubjectFileRow(f.asJsonObject)
                }
            } else {
                Text(
                    "لا توجد ملفات للطلاب في هذه المادة",
                    color = TextMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 10.dp),
                )
            }
        }
    }
}

/**
 * After trimming, the first non-empty title is used, and a dash is shown when both are empty. For
 * example, title_ar "  " with title_en "Notes" shows "Notes".
 */
@Composable
private fun SubjectFileRow(fo: JsonObject) {
    // Prefer the Arabic title, fall back to the English one
    val title = sequenceOf(
        jsonOptString(fo, "title_ar")?.trim().orEmpty(),
        jsonOptString(fo, "title_en")?.trim().orEmpty(),
    ).map { it.ifEmpty { null } }.firstNotNullOfOrNull { it } ?: "—"
    // A missing or JSON-null size_bytes becomes 0L, so formatBytes always receives a number.
    val sizeBytes = fo.get("size_bytes")?.takeUnless { it.isJsonNull }?.asJsonPrimitive?.asLong ?: 0L
    val mime = jsonOptString(fo, "mime")?.trim().orEmpty()
    val fname = jsonOptString(fo, "file_name")?.trim().orEmpty()
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFFF8FAFC),
    ) {
        Row(
            Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Outlined.Description,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = AccentBlue,
            )
            // weight(1f) gives the text column all the width left after the icon, so long titles
            // wrap up to two lines and then end in an ellipsis.
            Column(
                Modifier
                    .padding(start = 10.dp)
                    .weight(1f),
            ) {
                Text(
                    title,
                    color = NavyHeader,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(formatBytes(sizeBytes), color = TextMuted, fontSize = 11.sp)
                    // The MIME type and its middle-dot separator appear only when the value is
                    // non-empty, so a blank type leaves just the size.
                    if (mime.isNotEmpty()) {
                        Text(
                            "· $mime",
                            color = TextMuted,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
                // The raw file name appears as a third, smaller line only when present, and is cut
                // to one line.
                if (fname.isNotEmpty()) {
                    Text(
                        fname,
                        color = TextMuted,
                        fontSize = 10.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
