/*
 * Builds a job body from the trimmed editor fields and passes it to the save callback, holding
 * busy while it runs and putting any exception into error.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun taskEditorSubmit(
    busy: MutableState<Boolean>, error: MutableState<String?>, name: MutableState<String>, prompt: MutableState<String>,
    schedule: MutableState<String>, deliver: MutableState<String>, save: suspend (JSONObject) -> Unit,
    job: JSONObject, model: MutableState<String>, provider: MutableState<String>,
) {
    busy.value = true; error.value = null
    // Skills are copied from the existing job, or sent as an empty array; model and provider are
    // sent when non-blank or already on the job, so clearing one sends an empty string.
    try { save(body("name" to name.value.trim(), "prompt" to prompt.value.trim(), "schedule" to schedule.value.trim(),
        "deliver" to deliver.value.trim()).apply { put("skills", job.optJSONArray("skills") ?: JSONArray()); if (model.value.isNotBlank()||job.has("model")) put("model", model.value.trim()); if (provider.value.isNotBlank()||job.has("provider")) put("provider", provider.value.trim()) }) }
    catch (e: Exception){ error.value=failure(e) } finally { busy.value=false }
}
