/*
 * A Compose screen that lists, edits, runs and deletes scheduled jobs on a host through
 * HermesClient, which speaks either a legacy /api/crons API or the /api/cron/jobs API, chosen by
 * client.isLegacy. TasksScreen fetches the job list in an effect keyed on a reload counter, and
 * every successful change bumps that counter to refetch. The editor, confirmation, history and
 * preview dialogs are driven by nullable state values: setting one to a value opens its dialog and
 * setting it back to null closes it. Several of these states are held as MutableState objects so
 * they can be passed to TaskItemContent and taskHistoryPreview.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * A plain string schedule is returned as is. For an object, the keys are tried in order and the
 * first non-empty text wins, so {"kind":"cron","expr":"0 9 * * *"} gives "0 9 * * *" because expr
 * comes before kind. If no key has text, the result is an empty string; any other shape falls back
 * to schedule_display.
 */
internal fun scheduleText(job: JSONObject): String = when (val schedule = job.opt("schedule")) {
    is String -> schedule
    is JSONObject -> sequenceOf("expression", "expr", "run_at", "every", "kind")
        .map { schedule.text(it) }
        .firstOrNull(String::isNotEmpty).orEmpty()
    else -> job.text("schedule_display")
}
/**
 * Uses "id" unless it is blank, then "job_id". An empty result marks an unsaved job, which drives
 * the New/Edit title and the create-or-update choice when saving.
 */
internal fun jobId(job: JSONObject): String = job.text("id").ifBlank { job.text("job_id") }
/** A Task action awaiting confirmation: "run" or "delete", and the job. */
internal typealias CronConfirmation = Pair<String, JSONObject>

/**
 * Each field is seeded from the job and keyed on it, so opening a different job resets the inputs.
 * onSave is suspending and may throw; its message is shown inline and the dialog stays open, while
 * on success the caller closes the dialog.
 */
@Composable private fun TaskEditorDialog(
    job: JSONObject,
    profile: String,
    onDismiss: () -> Unit,
    onSave: suspend (JSONObject) -> Unit,
) {
    var name by remember(job) { mutableStateOf(job.text("name")) }
    var prompt by remember(job) { mutableStateOf(job.text("prompt")) }
    var schedule by remember(job) { mutableStateOf(scheduleText(job)) }
    // A job without a delivery value starts with "local".
    var deliver by remember(job) { mutableStateOf(job.text("deliver", "local")) }
    var model by remember(job) { mutableStateOf(job.text("model")) }
    var provider by remember(job) { mutableStateOf(job.text("provider")) }
    // Not keyed on job, so these survive a change of job while the dialog stays composed.
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        title = { Text(if (jobId(job).isEmpty()) "New Task" else "Edit Task") },
        text = {
            Column(
                Modifier.heightIn(max = 470.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Profile: ${job.text("profile", profile)}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                OutlinedTextField(name, { name = it }, label = { Text("Name (optional)") }, singleLine = true)
                OutlinedTextField(prompt, { prompt = it }, label = { Text("Prompt") }, minLines = 3)
                OutlinedTextField(schedule, { schedule = it }, label = { Text("Schedule") }, supportingText = { Text("Cron expression, interval or time") })
                OutlinedTextField(deliver, { deliver = it }, label = { Text("Delivery") }, singleLine = true)
                OutlinedTextField(model, { model = it }, label = { Text("Model (optional)") }, singleLine = true)
                OutlinedTextField(provider, { provider = it }, label = { Text("Provider (optional)") }, singleLine = true)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = { TextButton(enabled = !saving && prompt.isNotBlank() && schedule.isNotBlank(), onClick = {
            scope.launch {
                saving = true; error = null
                // Blank optional fields are passed as null rather than as empty strings; prompt
                // and schedule are already non-blank because the button is disabled otherwise.
                val payload = body("name" to name.ifBlank { null }, "prompt" to prompt, "schedule" to schedule, "deliver" to deliver, "model" to model.ifBlank { null }, "provider" to provider.ifBlank { null })
                val previous = jobId(job)
                // job_id is added only when the original job carried a job_id key, so
                // {"job_id":"a1"} sends "a1", while a job known only by {"id":"x"} sends nothing
                // here.
                if (job.text("job_id").isNotEmpty() && previous.isNotEmpty()) payload.put("job_id", previous)
                // The IllegalStateException that TasksScreen throws when the host answers ok=false
                // lands here, so the host's error text is shown.
                runCatching { onSave(payload) }.onFailure { error = it.message ?: "The Task could not be saved." }
                // Reset on both outcomes so the buttons re-enable after a failure.
                saving = false
            }
        }) { Text(if (saving) "Saving…" else "Save") } },
        dismissButton = { TextButton(enabled = !saving, onClick = onDismiss) { Text("Cancel") } },
    )
}
/**
 * Fetches up to 100 runs once per client and job. Loading and error are kept as state objects
 * because taskHistoryPreview receives them and updates them while fetching a run's output.
 */
@Composable private fun TaskHistoryDialog(
    client: HermesClient,
    job: JSONObject,
    profile: String,
    onDismiss: () -> Unit,
    onPreview: (Pair<String, String>) -> Unit,
) {
    var runs by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loadingState = remember { mutableStateOf(true) }; var loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val scope = rememberCoroutineScope()
    LaunchedEffect(client, job) {
        try {
            // The legacy API takes the job as a job_id query with offset 0. The newer API puts the
            // id in the path and scopes the request by the job's own profile, falling back to the
            // screen's profile.
            val response = client.request(
                "GET", if (client.isLegacy) "/api/crons/history" else "/api/cron/jobs/${jobId(job).segment()}/runs",
                if (client.isLegacy) mapOf("job_id" to jobId(job), "offset" to "0", "limit" to "100") else mapOf("profile" to job.text("profile", profile), "limit" to "100"),
            ); runs = rows(response, "runs")
        } catch (exception: Exception) { error = failure(exception) } finally { loading = false }
    }
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }, title = { Text("Run history") }, text = {
        Column(Modifier.heightIn(max = 440.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The spinner and the error can show together.
            if (loading) CircularProgressIndicator(Modifier.size(26.dp)); error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The empty message appears only after a load that ended without an error.
            if (!loading && runs.isEmpty() && error == null) Text("This Task has no recorded runs yet.")
            // The buttons are disabled while any load runs, including a preview fetch that
            // taskHistoryPreview starts through loadingState.
            runs.forEach { run -> TextButton(enabled = !loading, onClick = { scope.launch {
                // Clears the last preview error before trying again.
                error = null
                taskHistoryPreview(run, client, job, profile, onPreview, loadingState, errorState)
            } }) { Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) { Text(run.text(if (client.isLegacy) "filename" else "id"), maxLines = 2); Text(if (run.flag("is_active")) "Running" else "View output", style = MaterialTheme.typography.labelSmall) } } }
        }
    })
}
/**
 * On the legacy API every action is a POST to /api/crons/{action} with job_id in the body.
 * Otherwise "delete" uses DELETE on the job, "run" maps to the trigger path, and any other action
 * becomes the path segment, e.g. run on "abc" posts /api/cron/jobs/abc/trigger.
 */
internal suspend fun performAction(profile: String, client: HermesClient, action: String, job: JSONObject) {
    val response = when {
        client.isLegacy -> client.request("POST", "/api/crons/$action", body = body("job_id" to jobId(job)))
        action == "delete" -> client.request("DELETE", "/api/cron/jobs/${jobId(job).segment()}", mapOf("profile" to job.text("profile", profile)))
        else -> client.request("POST", "/api/cron/jobs/${jobId(job).segment()}/${if (action == "run") "trigger" else action}", mapOf("profile" to job.text("profile", profile)))
    }
    // Only an object that has ok=false counts as a refusal; arrays and objects without ok are
    // taken as success.
    if (response is JSONObject && response.has("ok") && !response.flag("ok")) throw IllegalStateException(response.text("error", "The host refused this action."))
}
@Composable fun TasksScreen(client: HermesClient, profile: String, onBack: () -> Unit) {
    var allJobs by remember(client) { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Held as state objects so TaskItemContent can read and set them.
    val errorState = remember { mutableStateOf<String?>(null) }; val reloadState = remember { mutableIntStateOf(0) }
    val actingState = remember { mutableStateOf(false) }; val editorState = remember { mutableStateOf<JSONObject?>(null) }
    val confirmState = remember { mutableStateOf<CronConfirmation?>(null) }; val historyState = remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }; var error by errorState
    var reload by reloadState; var acting by actingState
    var editor by editorState
    var confirm by confirmState
    var history by historyState
    var preview by remember { mutableStateOf<Pair<String, String>?>(null) }
    val scope = rememberCoroutineScope()
    // Incrementing reload restarts this effect and cancels the earlier load. The isActive check
    // keeps a cancelled load from clearing the loading flag that the new run set. The list may
    // arrive as a bare array or under "jobs".
    LaunchedEffect(client, reload) { loading = true; error = null; try { allJobs = client.request("GET", if (client.isLegacy) "/api/crons" else "/api/cron/jobs").let { if (it is JSONArray) rows(it) else rows(it, "jobs") } } catch (exception: Exception) { error = failure(exception) } finally { if (isActive) loading = false } }
    FeatureFrame("Tasks", "Scheduled work across your host", onBack, { reload += 1 }, {
        // An empty JSONObject has no id, so the editor opens in create mode.
        IconButton(enabled = !acting, onClick = { editor = JSONObject() }) { Icon(Icons.Rounded.Add, "New Task") }
    }) { padding ->
        val jobs = allJobs.filter { jobId(it).isNotBlank() }
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { FeatureError(error) { reload += 1 } }; if (loading || acting) item { FeatureLoading() }
            if (!loading && allJobs.isEmpty() && error == null) item {
                Text("Tasks are scheduled jobs that can deliver saved output.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Ids must be unique across jobs, since LazyColumn rejects duplicate keys.
            items(jobs.size, key = { jobId(jobs[it]) }) { index ->
                TaskItemContent(index, jobs, editorState, profile, scope, client, actingState, reloadState, errorState, confirmState, historyState)
            }
        }
    }
    editor?.let { job -> TaskEditorDialog(job, profile, { editor = null }) { edited ->
        val previous = jobId(job)
        // Legacy saves always POST, to create or update, and put the id into the edited payload
        // itself. The newer API creates under the screen's profile and updates with PUT, wrapping
        // the fields in "updates".
        val response = if (client.isLegacy) client.request("POST", "/api/crons/${if (previous.isEmpty()) "create" else "update"}", body = edited.apply { if (previous.isNotEmpty()) put("job_id", previous) })
            else if (previous.isEmpty()) client.request("POST", "/api/cron/jobs", mapOf("profile" to profile), edited)
            else client.request("PUT", "/api/cron/jobs/${previous.segment()}", mapOf("profile" to job.text("profile", profile)), body("updates" to edited))
        // Throwing here lets the editor show the host's message and stay open.
        if (response is JSONObject && response.has("ok") && !response.flag("ok")) throw IllegalStateException(response.text("error", "The Task could not be saved."))
        // Reached only on success, so a failed save keeps the dialog and skips the refetch.
        editor = null; reload += 1
    } }
    // The resume note appears only for a disabled job on the newer API, and a job without
    // "enabled" counts as enabled. The confirmation is cleared before the action starts, so the
    // dialog closes at once.
    confirm?.let { (action, job) -> ConfirmAction(if (action == "run") "Run Task now?" else "Delete Task?", if (action == "run") "Runs this prompt on your host and may use provider credits.${if (!job.flag("enabled", true) && !client.isLegacy) " This also resumes the Task." else ""}" else "Removes this Task and its saved output from your host.", if (action == "run") "Run now" else "Delete", { confirm = null }) { confirm = null; scope.launch {
        // While acting, the add button is disabled and the loader row is shown.
        acting = true; error = null; try {
            performAction(profile, client, action, job)
            // Refetches only after the action succeeds; a failure leaves the list as it was and
            // shows the error.
            reload += 1
        } catch (exception: Exception) { error = exception.message ?: "The Task action failed." } finally { acting = false }
    } } }
    // A run chosen in the history dialog sets preview, which opens the text dialog below while
    // history stays set.
    history?.let { job -> TaskHistoryDialog(client, job, profile, { history = null }) { preview = it } }
    preview?.let { (title, text) -> TextPreviewDialog(title, text, { preview = null }) }
}
