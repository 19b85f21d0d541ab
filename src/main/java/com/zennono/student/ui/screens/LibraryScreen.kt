/*
 * Shows the class library. On first composition it requests the library JSON once through
 * ApiProvider, then shows a spinner, an error text, an empty message or one card per folder.
 * LibraryScreen holds three remembered state values (loading, err, data). The fetch effect writes
 * them and the layout reads them, so each write causes a recomposition. LibraryFolderCard takes
 * each folder object and passes every entry of its "files" array to LibraryFileRow. Blank or
 * missing text fields fall back to another key or to a dash, so a sparse response still lays out.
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
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.LibraryBooks
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Card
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
import com.google.gson.JsonObject
import com.zennono.student.data.ApiProvider
import com.zennono.student.ui.formatBytes
import com.zennono.student.ui.components.DashboardBottomOverlayInset
import com.zennono.student.ui.theme.AccentBlue
import com.zennono.student.ui.theme.NavyHeader
import com.zennono.student.ui.theme.ScreenBackground
import com.zennono.student.ui.theme.TextMuted

@Composable
fun LibraryScreen() {
    // Starts as true so the spinner shows on the first frame, before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var err by remember { mutableStateOf<String?>(null) }
    var data by remember { mutableStateOf<JsonObject?>(null) }
    // Keyed on Unit, so the request runs once each time the screen enters composition and does not
    // repeat on recomposition. If the screen leaves composition, the request is cancelled with it.
    LaunchedEffect(Unit) {
        loading = true
        try {
            // On failure, data keeps its previous value and only err changes.
            data = ApiProvider.api.myLibrary()
        } catch (e: Exception) {
            // If the exception has no message, err stays null. With data also null, the
            // empty-library text appears instead of an error.
            err = e.message
        }
        // Runs after both the success path and the caught-exception path, so either one ends the
        // spinner.
        loading = false
    }
    // The paddings come before verticalScroll, so they stay fixed around the scrolling area
    // instead of scrolling with the content. The bottom inset adds DashboardBottomOverlayInset to
    // the 16dp.
    Column(
        Modifier
            .fillMaxSize()
            .background(ScreenBackground)
            .padding(horizontal = 16.dp)
            .padding(top = 12.dp)
            .padding(bottom = 16.dp + DashboardBottomOverlayInset)
            .verticalScroll(rememberScrollState()),
    ) {
        // The header is drawn above every state: spinner, error, empty message or folder list.
        WeekScheduleHeaderCard(
            title = "المكتبة",
            icon = Icons.Outlined.LibraryBooks,
            subtitle = "مجلدات وملفات صفّك",
        )

        // Branch order sets priority: loading beats err, and err beats data, so a failed load
        // shows only the error text.
        if (loading) {
            Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AccentBlue)
            }
        } else if (err != null) {
            // err is a delegated var, so Kotlin cannot smart-cast it after the null check. The
            // check just above makes the !! hold here.
            Text(
                err!!,
                modifier = Modifier.padding(8.dp),
                color = MaterialTheme.colorScheme.error,
            )
        } else {
            // Null when data is null or has no "folders" key. Both cases fall through to the empty
            // message below.
            val folders = data?.getAsJsonArray("folders")
            if (folders == null || folders.size() == 0) {
                Text(
                    "لا توجد مجلدات في المكتبة حالياً",
                    modifier = Modifier.padding(24.dp),
                    color = TextMuted,
                )
            } else {
                for (el in folders) {
                    LibraryFolderCard(el.asJsonObject)
                    // Adds a 12dp gap after every card, including the last one.
                    Spacer(Modifier.padding(bottom = 12.dp))
                }
            }
        }
    }
}

@Composable
private fun LibraryFolderCard(fo: JsonObject) {
    // The name is the trimmed "name", else the trimmed "title_ar", else a dash. For example, name
    // "  " with title_ar "Math" gives "Math", and with both absent it gives "—".
    val name = fo.get("name")?.asString?.trim().orEmpty().ifEmpty {
        fo.get("title_ar")?.asString?.trim().orEmpty()
    }.ifEmpty { "—" }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    Icons.Outlined.FolderOpen,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = AccentBlue,
                )
                // weight(1f) gives the text all the width left after the fixed 26dp icon and the
                // 10dp spacing. Long names wrap to two lines and then ellipsize instead of pushing
                // the icon aside.
                Text(
                    name,
                    modifier = Modifier.weight(1f),
                    color = NavyHeader,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // A missing "files" key and an empty array both lead to the no-files message.
            val files = fo.getAsJsonArray("files")
            if (files != null && files.size() > 0) {
                for (fe in files) {
                    LibraryFileRow(fe.asJsonObject)
                }
            } else {
                Text(
                    "لا توجد ملفات في هذا المجلد",
                    modifier = Modifier.padding(top = 10.dp),
                    color = TextMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

@Composable
private fun LibraryFileRow(fi: JsonObject) {
    // The title is the first non-empty value of the trimmed title_ar and title_en, or a dash if
    // both are empty.
    val title = listOf(
        jsonOptString(fi, "title_ar")?.trim().orEmpty(),
        jsonOptString(fi, "title_en")?.trim().orEmpty(),
    ).firstOrNull { it.isNotEmpty() }.orEmpty().ifEmpty { "—" }
    // A missing key or an explicit JSON null both give 0L, which goes to formatBytes like any real
    // size.
    val size = fi.get("size_bytes")?.takeUnless { it.isJsonNull }?.asJsonPrimitive?.asLong ?: 0L
    val mime = jsonOptString(fi, "mime")?.trim().orEmpty()
    val fname = jsonOptString(fi, "file_name")?.trim().orEmpty()
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color(0xFFF8FAFC),
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                Icons.Outlined.Description,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = AccentBlue,
            )
            // The row uses Arrangement.Start with no spacing, so the start padding keeps the text
            // off the icon. weight(1f) limits the column to the width left after the 22dp icon.
            Column(Modifier.padding(start = 10.dp).weight(1f)) {
                Text(
                    title,
                    color = NavyHeader,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        formatBytes(size),
                        color = TextMuted,
                        fontSize = 11.sp,
                    )
                    // The dot separator appears only when there is a MIME type, so a file without
                    // one shows just its size.
                    if (mime.isNotEmpty()) {
                        Text(
                            "· $mime",
                            color = TextMuted,
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
                // The file-name line is left out when the name is blank after trimming.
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
