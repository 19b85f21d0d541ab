/*
 * Shows one exam for a student to take. It loads the exam JSON for the given id, draws each
 * question with an input picked by its type, and keeps the answers in state maps keyed by question
 * id. Loading runs in a LaunchedEffect whose results go into examJson, err and loading, and those
 * three decide what the column shows. The answers stay in the maps until the submit button passes
 * them to ExamSubmitter inside a coroutine, along with the loaded question array and the error and
 * submitting state holders.
 */
package com.zennono.student.ui.screens

import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zennono.student.data.ApiProvider
import kotlinx.coroutines.launch

/**
 * onSubmitted is never called in this function; it is only passed on to ExamSubmitter.
 */
@Composable
fun ExamTakeScreen(examId: Int, onSubmitted: () -> Unit) {
    var loading by remember { mutableStateOf(true) }
    // The error is kept as a State object as well as a delegate so the holder itself can be passed
    // to ExamSubmitter, which lets code outside this function set the message shown here.
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState
    var examJson by remember { mutableStateOf<JsonObject?>(null) }
    // This screen only reads the submitting flag; it can change only through this holder once it
    // is handed to ExamSubmitter.
    val submittingState = remember { mutableStateOf(false) }
    val submitting by submittingState
    // Each of the four answer maps is keyed by question id, and a question has an entry only in
    // the map for its own type.
    val tfSelection = remember { mutableStateMapOf<Int, Int>() }
    val multiSelections = remember { mutableStateMapOf<Int, Set<Int>>() }
    val singleSelection = remember { mutableStateMapOf<Int, Int>() }
    val textAnswers = remember { mutableStateMapOf<Int, String>() }
    val scope = rememberCoroutineScope()

    // The effect restarts whenever examId changes, so loading and err are reset before each new
    // fetch.
    LaunchedEffect(examId) {
        loading = true; err = null
        // An id of zero or below sets the error at once and makes no network call.
        if (examId <= 0) { err = "معرّف الاختبار غير صالح"; examJson = null; loading = false; return@LaunchedEffect }
        try { examJson = ApiProvider.api.getExamData(examId) } catch (e: Exception) { err = e.message }
        loading = false
    }

    Column(Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("أداء الاختبار", style = MaterialTheme.typography.headlineSmall)
        // Loading takes precedence, then the error, then the exam content.
        if (loading) CircularProgressIndicator()
        else if (err != null) Text(err!!)
        else {
            val obj = examJson
            // A missing or false "ok" field sends the screen to the message branch instead of the
            // question list.
            if (obj?.get("ok")?.asBoolean == true) {
                val questions = obj.getAsJsonArray("questions") ?: JsonArray()
                val choicesMap = obj.getAsJsonObject("choicesMap") ?: JsonObject()
                for (el in questions) {
                    if (!el.isJsonObject) continue
                    val q = el.asJsonObject
                    // A question without an id is skipped completely, including its number
                    // heading.
                    val qid = q.get("id")?.asInt ?: continue
                    // A missing type becomes an empty string, which reaches the else branch, so
                    // any unrecognised type is answered as free text.
                    val type = q.get("type")?.asString ?: ""
                    val questionNo = q.get("question_no")?.asString ?: ""
                    Text("س $questionNo", Modifier.padding(top = 12.dp), fontWeight = FontWeight.Bold)
                    val html = jsonOptString(q, "question_html")
                    // There is no update block, so the HTML is applied only when the TextView is
                    // first created.
                    if (html != null) AndroidView(factory = { ctx -> TextView(ctx).apply { text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY) } })
                    when (type) {
                        "single" -> {
                            // Choices are looked up under the question id as a string. For
                            // example, id 7 reads choicesMap["7"], and a missing entry shows no
                            // choices.
                            val choices = choicesMap.getAsJsonArray(qid.toString()) ?: JsonArray()
                            // -1 marks "nothing picked", so no radio button is selected unless a
                            // choice id is -1.
                            val picked = singleSelection[qid] ?: -1
                            for (el2 in choices) {
                                if (!el2.isJsonObject) continue
                                val c = el2.asJsonObject
                                val cid = c.get("id")?.asInt ?: continue
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    RadioButton(selected = picked == cid, onClick = { singleSelection[qid] = cid })
                                    AndroidView(factory = { ctx -> TextView(ctx).apply { text = HtmlCompat.fromHtml(c.get("html")?.asString ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY) } }, modifier = Modifier.weight(1f))
                                }
                            }
                        }
                        "tf" -> {
                            // A true/false answer is stored as 1 for true and 0 for false; -1
                            // means unanswered.
                            val sel = tfSelection[qid] ?: -1
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text("صحيح")
                                RadioButton(selected = sel == 1, onClick = { tfSelection[qid] = 1 })
                                Text("خطأ")
                                RadioButton(selected = sel == 0, onClick = { tfSelection[qid] = 0 })
                            }
                        }
                        "multiple" -> {
                            val choices = choicesMap.getAsJsonArray(qid.toString()) ?: JsonArray()
                            // On the first draw this puts an empty set into the map. For example,
                            // with {3}, checking 5 stores {3,5}, and unchecking 3 then stores {5}.
                            val set = multiSelections.getOrPut(qid) { mutableSetOf() }
                            for (el2 in choices) {
                                if (!el2.isJsonObject) continue
                                val c = el2.asJsonObject
                                val cid = c.get("id")?.asInt ?: continue
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Store a new set so the state map notices the change and recomposes
                                    Checkbox(checked = set.contains(cid), onCheckedChange = { checked -> multiSelections[qid] = (if (checked) set + cid else set - cid).toMutableSet() })
                                    AndroidView(factory = { ctx -> TextView(ctx).apply { text = HtmlCompat.fromHtml(c.get("html")?.asString ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY) } }, modifier = Modifier.weight(1f))
                                }
                            }
                        }
                        else -> {
                            // An unanswered text question shows an empty field.
                            val t = textAnswers[qid] ?: ""
                            OutlinedTextField(value = t, onValueChange = { textAnswers[qid] = it }, modifier = Modifier.fillMaxWidth(), label = { Text("الإجابة") })
                        }
                    }
                }
                // The coroutine runs in the screen's scope, so it is cancelled if the screen
                // leaves composition.
                Button(onClick = {
                    scope.launch {
                        // A failed submit sets err, which replaces the whole question list with its text.
                        ExamSubmitter(questions, tfSelection, singleSelection, multiSelections, textAnswers, examId, onSubmitted, submittingState, errState).submit()
                    }
                }, modifier = Modifier.padding(top = 24.dp), enabled = !submitting) {
                    // A spinner replaces the label while submitting, and the enabled flag above
                    // blocks repeated taps.
                    if (submitting) CircularProgressIndicator() else Text("تسليم")
                }
            } else {
                // If examJson is null, or has no readable message, a fixed fallback text is shown.
                val msg = obj?.let { jsonOptString(it, "message") } ?: "غير متاح"
                Text(msg)
            }
        }
    }
}
