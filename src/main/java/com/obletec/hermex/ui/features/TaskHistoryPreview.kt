/*
 * Fetches the output of one task run and passes it, with the job's name or "Task run", to
 * onPreview, holding loading meanwhile and putting any exception into error.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import org.json.JSONObject

internal suspend fun taskHistoryPreview(run: JSONObject, client: HermesClient, job: JSONObject, profile: String, onPreview: (Pair<String, String>) -> Unit, loading: MutableState<Boolean>, error: MutableState<String?>) {
    loading.value = true
    try {
        // Legacy clients identify a run by filename, others by id, which is then used as the
        // session path segment.
        val key = text(run, if (client.isLegacy) "filename" else "id")
        val preview = when {
            // Runs whose source is cron_output already carry their preview, so no request is made.
            text(run, "source") == "cron_output" -> text(run, "preview", "No saved output.")
            client.isLegacy -> text(json(client.request("GET", "/api/crons/run", mapOf("job_id" to jobId(job), "filename" to key))), "content", "No saved output.")
            // Latest assistant message that carries no tool calls
            else -> rows(client.request("GET", "/api/sessions/${segment(key)}/messages", mapOf("profile" to text(job, "profile", profile))), "messages").asReversed()
                .firstOrNull { text(it, "role") == "assistant" && (it.optJSONArray("tool_calls")?.length() ?: 0) == 0 }?.let { text(it, "content") }
                .orEmpty().ifBlank { "No completed reply yet." }
        }
        onPreview(text(job, "name", "Task run") to preview)
    } catch (e: Exception) { error.value = failure(e) } finally { loading.value = false }
}
