package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Each button launches its command through runCommand, which stores the new Job in command,
 * replacing any earlier one; buttons are enabled only while participate is true.
 */
@Composable
internal fun ColumnScope.RoomActionContent(
    kind: String,
    approval: JSONObject?,
    action: JSONObject,
    methods: Set<String>,
    coroutine: CoroutineScope,
    client: HermesClient,
    roomId: String,
    participate: Boolean,
    complete: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    refresh: MutableIntState,
    command: MutableState<Job?>,
) {
    Text(when { kind == "approval" -> "Approval required"; kind == "retry" -> "A bot needs a retry"; else -> "Review in Hermes Desktop" }, fontWeight = FontWeight.SemiBold)
    // A blank command falls back to description, then to fixed text.
    approval?.let { Text(text(it, "command").ifBlank { text(it, "description").ifBlank { "Review this bot's requested action." } }, style = MaterialTheme.typography.bodySmall) }
    // Retry needs a task_id that passes validRoomId and a server offering "groups.retry".
    if (kind == "retry" && validRoomId(text(action, "task_id")) && "groups.retry" in methods) TextButton(RetryCommand(client, roomId, action, coroutine, busy, error, refresh, command), enabled = participate) { Text(text = "Retry bot") }
    // Answer buttons need a complete action, a non-null approval and "groups.approve" support.
    if (kind == "approval" && complete && approval != null && "groups.approve" in methods) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Without a "choices" entry both answers are offered; a malformed entry leaves only "deny".
            val choices = if (approval.has("choices")) approval.optJSONArray("choices")?.let { array -> (0 until array.length()).map(array::optString).toSet() } ?: setOf("deny") else setOf("once", "deny")
            // Buttons always appear as "once" then "deny", whatever the order in choices; other
            // choice strings are never shown.
            listOf("once", "deny").filter { it in choices }.forEach { choice -> TextButton(ApproveCommand(client, roomId, action, choice, coroutine, busy, error, refresh, command), enabled = participate) { ChoiceLabel(choice) } }
        }
    }
}

/**
 * Runs one room command as [command]: [busy] while it runs, its failure as the room's [error], and
 * a [refresh] once it succeeds.
 */
internal fun CoroutineScope.runCommand(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    refresh: MutableIntState,
    command: MutableState<Job?>,
    block: suspend () -> Unit,
) {
    command.value = launch {
        busy.value = true
        error.value = null
        try {
            block()
            refresh.intValue++
        } catch (e: Exception) {
            error.value = failure(e)
        } finally {
            busy.value = false
        }
    }
}
