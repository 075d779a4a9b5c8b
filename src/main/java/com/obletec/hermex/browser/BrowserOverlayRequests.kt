/*
 * Reads overlay requests: it checks whether a request is still in the current list, and turns a
 * request's params into question records, taken from a nested questions array or from params
 * itself.
 */
package com.obletec.hermex.browser

import com.obletec.hermex.data.Wire
import org.json.JSONArray
import org.json.JSONObject

internal object BrowserOverlayRequests {
    /**
     * A request is current only if some candidate has the same non-blank id, the same method, and
     * params whose JSON strings are equal.
     */
    fun isCurrent(request: JSONObject, requests: List<JSONObject>): Boolean {
        return requests.any { candidate ->
            candidate.optString("id").isNotBlank() &&
                candidate.optString("id") == request.optString("id") &&
                candidate.optString("method") == request.optString("method") &&
                candidate.optJSONObject("params")?.toString() == request.optJSONObject("params")?.toString()
        }
    }

    fun questions(request: JSONObject): List<BrowserOverlayQuestion> {
        val params = request.optJSONObject("params") ?: return emptyList()
        val nested = Wire.objects(params.optJSONArray("questions"))
        val answers = params.optJSONObject("answers") ?: JSONObject()
        val requestId = request.optString("id")
        // With no nested questions, params itself is read as the single question; nested entries
        // with no qid or id are dropped.
        return (nested.ifEmpty { listOf(params) })
            .mapNotNull { question ->
                val id = Wire.text(question, "qid", "id").takeIf { it.isNotBlank() }
                if (nested.isNotEmpty() && id == null) return@mapNotNull null
                val prompt = Wire.text(question, "question", "prompt").takeIf { it.isNotBlank() }
                    ?: "The agent needs more information."
                BrowserOverlayQuestion(
                    id = id,
                    prompt = prompt,
                    choices = strings(question.optJSONArray("choices") ?: question.optJSONArray("choices_offered")),
                    multiple = question.optBoolean("multi_select"),
                    locked = id?.takeIf { answers.has(it) && !answers.isNull(it) }?.let(answers::optString),
                    draftKey = "$requestId:${id ?: ""}:$prompt",
                    isLocked = id != null && answers.has(id),
                )
            }
    }

    /**
     * Keeps only non-blank string elements; a null array gives an empty list.
     */
    private fun strings(array: JSONArray?): List<String> =
        (0 until (array?.length() ?: 0))
            .mapNotNull { array?.opt(it) as? String }
            .filter(String::isNotBlank)
}
