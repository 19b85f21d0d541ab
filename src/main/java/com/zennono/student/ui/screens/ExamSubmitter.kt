/*
 * Collects per-question answers from four Compose state maps keyed by question id, builds one JSON
 * body and sends it to the exam submit API. The caller runs submit() in a coroutine. It sets
 * submittingState at the start, clears errorState, and writes the exception message to errorState
 * on failure. onSubmitted runs only after the API call returns without throwing.
 */
package com.zennono.student.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.zennono.student.data.ApiProvider

/**
 * يلتقط questions + الإجابات + onSubmitted ثم يبني JSON للإجابات ويرسله لـ API.
 */
internal class ExamSubmitter(

    private val questions: JsonArray,

    private val tfSelection: SnapshotStateMap<Int, Int>,

    private val singleSelection: SnapshotStateMap<Int, Int>,

    private val multiSelections: SnapshotStateMap<Int, Set<Int>>,

    private val textAnswers: SnapshotStateMap<Int, String>,

    private val examId: Int,

    private val onSubmitted: () -> Unit,

    private val submittingState: MutableState<Boolean>,

    private val errorState: MutableState<String?>
) {
    /** يبني answers حسب النوع ويرسلها + ينهي بـ onSubmitted. */
    suspend fun submit() {
        submittingState.value = true
        errorState.value = null
        try {
            val answers = JsonObject()
            for (questionElement in questions) {
                // Elements that are not objects, or that lack an "id", are skipped, so no answer
                // is sent for them.
                val question = questionElement as? JsonObject ?: continue
                val idElement = question.get("id") ?: continue
                // asInt throws if the id is not numeric. The catch below turns that into an error,
                // and nothing is sent.
                val qid = idElement.asInt
                // A missing type becomes the empty string, which falls through to the text branch.
                when (question.get("type")?.asString ?: "") {
                    "single" -> {
                        val id = singleSelection[qid]
                        if (id != null) {
                            val answer = JsonObject()
                            answer.add("choice_id", JsonPrimitive(id))
                            answers.add(qid.toString(), answer)
                        }
                    }

                    "tf" -> {
                        val v = tfSelection[qid]
                        if (v != null) {
                            val answer = JsonObject()
                            answer.add("value", JsonPrimitive(v))
                            answers.add(qid.toString(), answer)
                        }
                    }

                    "multiple" -> {
                        val set = multiSelections[qid]
                        // An empty multi-choice set counts as unanswered and is left out of the
                        // body.
                        if (set != null && set.isNotEmpty()) {
                            val arr = JsonArray()
                            for (choiceId in set) {
                                arr.add(JsonPrimitive(choiceId))
                            }
                            val answer = JsonObject()
                            answer.add("choice_ids", arr)
                            answers.add(qid.toString(), answer)
                        }
                    }

                    else -> {
                        val answer = JsonObject()
                        // Questions of any other type always get an entry, even when unanswered.
                        // For example, question 7 with no text gives {"7":{"text":""}}.
                        answer.add("text", JsonPrimitive(textAnswers[qid] ?: ""))
                        answers.add(qid.toString(), answer)
                    }
                }
            }
            val body = JsonObject()
            body.add("answers", answers)
            ApiProvider.api.submitExam(examId, body)
            onSubmitted()
        } catch (e: Exception) {
            // If the exception has no message, errorState stays null.
            errorState.value = e.message
        }
        // Reached after both success and a caught failure, so the flag is cleared either way.
        submittingState.value = false
    }
}
