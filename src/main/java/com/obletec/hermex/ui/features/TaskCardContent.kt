/*
 * Draws one scheduled job, read from a JSONObject, as the body of a card: a title row with a
 * status pill, the schedule, the prompt, profile and last-run details, an optional error and a
 * scrollable row of actions. All shared state is held by the caller and passed in, so the card
 * only reads and writes it. Pause/Resume runs on the given scope through performAction and bumps
 * refresh on success. Run now and Delete only store an action-name/job pair in confirmation, and
 * History stores the job in history. busy greys out every button while a pause or resume is in
 * flight.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Body of a task card: title with status, schedule, prompt, last run info and the action buttons.
internal class TaskCardContent(
    private val job: JSONObject,
    private val profile: String,
    private val running: Boolean,
    private val enabled: Boolean,
    private val scope: CoroutineScope,
    private val client: HermesClient,
    private val busy: MutableState<Boolean>,
    private val refresh: MutableIntState,
    private val error: MutableState<String?>,
    private val confirmation: MutableState<CronConfirmation?>,
    private val history: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text(job, "name", "Untitled Task"),
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
            )
            // running is checked first, so a running job shows "Running" even when it is not
            // enabled.
            StatusPill(if (running) "Running" else if (enabled) "Active" else "Paused")
        }
        val display = text(job, "schedule_display")
        // A non-blank schedule_display from the job wins; only when it is blank does scheduleText
        // build the label from the job.
        Text(
            display.ifBlank { scheduleText(job) },
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text(job, "prompt"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 4,
            style = MaterialTheme.typography.bodySmall,
        )
        val lastStatus = text(job, "last_status")
        Text(
            text = buildString {
                // The job's own profile is read first, with the card's profile passed as the
                // fallback; with last_status "ok" and profile "default" this reads "default · Last
                // run: ok".
                append(text(job, "profile", profile))
                if (lastStatus.isNotEmpty()) append(" · Last run: ").append(lastStatus)
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // The error line is emitted only when last_error is non-blank, so jobs without a failure
        // take no extra space.
        if (!text(job, "last_error").isBlank()) {
            Text(
                text(job, "last_error"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 3,
            )
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            TextButton(
                {
                    // The label and the action both come from enabled as captured when the card
                    // was built, so an enabled job sends "pause" and a paused job sends "resume".
                    scope.launch {
                        busy.value = true
                        error.value = null
                        // refresh is inside runCatching, so the list reloads only if performAction
                        // returns normally; a throw skips the increment and leaves the card as it
                        // was.
                        val actionFailure = runCatching {
                            performAction(profile, client, if (enabled) "pause" else "resume", job)
                            // The list reloads to show the job's new state.
                            refresh.intValue++
                        }.exceptionOrNull()
                        if (actionFailure != null) {
                            // A failure without a message still shows a generic text, so the user
                            // always sees that the action failed.
                            error.value = actionFailure.message ?: "Task action failed."
                        }
                        // This runs on both paths because runCatching does not rethrow, so the
                        // buttons are enabled again after a failure too.
                        busy.value = false
                    }
                },
                enabled = !busy.value,
                content = { Text(if (enabled) "Pause" else "Resume") },
            )
            // Legacy servers can rerun finished jobs; newer ones cannot run a completed job again.
            TextButton(
                { confirmation.value = "run" to job },
                enabled = !busy.value && !running && (client.isLegacy || text(job, "state") != "completed"),
                content = { Text("Run now") },
            )
            // Only records the job in history; the history view itself is drawn from that state
            // elsewhere.
            TextButton(
                { history.value = job },
                enabled = !busy.value,
                content = { Text("History") },
            )
            // Deletion is not done here; the pair waits in confirmation until the user confirms
            // it.
            TextButton(
                { confirmation.value = "delete" to job },
                enabled = !busy.value,
                content = { Text("Delete", color = MaterialTheme.colorScheme.error) },
            )
        }
    }
}
