/*
 * Shows one Kanban board of a profile as columns of Cards, with toggles for archived Cards,
 * dispatcher preview and run, a Card detail dialog and a create or edit dialog. Every request goes
 * under one base path chosen by client.isLegacy. The board name starts null and is sent empty, and
 * the name from the first response is then reused on later requests. A shared refresh counter
 * reloads the board: the toolbar, error retry, detail dialog changes and successful editor saves
 * all bump it. Small setters at the top let suspend helpers update the dialogs' state holders.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import java.util.UUID
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The Card statuses this app shows and moves Cards between, in board order. */
internal val supportedStatuses = listOf("todo", "ready", "running", "blocked", "done", "archived")

/**
 * Getters and setters over the detail and editor dialogs' state holders, so suspend helpers
 * outside the composables can update them.
 */
internal fun setKanbanDetailLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setKanbanDetailError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun getKanbanDetailComment(state: MutableState<String>): String = state.value
internal fun setKanbanDetailComment(state: MutableState<String>, value: String) { state.value = value }
internal fun getKanbanDetailRefresh(state: MutableIntState): Int = state.intValue
internal fun setKanbanDetailRefresh(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setKanbanDetailLog(state: MutableState<String>, value: String) { state.value = value }
internal fun setCardEditorSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setCardEditorError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun cardEditorTitle(state: MutableState<String>): String = state.value
internal fun cardEditorDescription(state: MutableState<String>): String = state.value
internal fun cardEditorPriority(state: MutableIntState): Int = state.intValue
internal fun cardEditorAssignee(state: MutableState<String>): String = state.value

/**
 * A null card means a new Card. Title, body, priority and assignee are seeded from the card and
 * reset when another card is passed.
 */
@Composable private fun CardEditorDialog(card: JSONObject?, onDismiss: () -> Unit, onSave: suspend (JSONObject) -> Unit) {
    val title = remember(card) { mutableStateOf(text(card, "title")) }
    val description = remember(card) { mutableStateOf(text(card, "body")) }
    // Priority defaults to 2 when the card is null or has none. The chips offer 0 to 3, so a
    // stored priority outside that range keeps its value but selects no chip.
    val priority = remember(card) { mutableIntStateOf(card?.optInt("priority", 2) ?: 2) }
    val assignee = remember(card) { mutableStateOf(text(card, "assignee")) }
    // Not keyed on card, so saving and error survive a change of card in the same dialog.
    val saving = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }
    // One key per opened editor, so a save sent twice makes one Card.
    val idempotencyKey = remember(card) { UUID.randomUUID().toString() }
    val scope = rememberCoroutineScope()
    // Outside taps are ignored while a save runs, so the dialog cannot close mid-request.
    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        title = { Text(if (card == null) "New Card" else "Edit Card") },
        text = {
            Column(Modifier.heightIn(max = 470.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(title.value, { title.value = it }, label = { Text("Title") }, singleLine = true)
                OutlinedTextField(description.value, { description.value = it }, label = { Text("Description") }, minLines = 3)
                // Four chips, P0 to P3; tapping one writes its number to priority.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { (0..3).forEach { FilterChip(priority.intValue == it, { priority.intValue = it }, { Text("P$it") }) } }
                OutlinedTextField(assignee.value, { assignee.value = it }, label = { Text("Assignee") }, singleLine = true)
                // Shows the error left by the last failed save.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = { TextButton(enabled = !saving.value && title.value.isNotBlank(), onClick = {
            scope.launch { cardEditorSave(onSave, idempotencyKey, saving, error, title, description, priority, card, assignee) }
        }) { Text(if (saving.value) "Saving…" else "Save") } },
        dismissButton = { TextButton(enabled = !saving.value, onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Shows one Card's detail and comments and, unless readOnly, lets the user move it, comment on it
 * and open the editor. The worker log can be read in both modes.
 */
@Composable private fun KanbanDetailDialog(client: HermesClient, base: String, board: String, card: JSONObject, readOnly: Boolean, onEdit: (JSONObject) -> Unit, changed: () -> Unit, onDismiss: () -> Unit) {
    val id = card.text("id")
    val loading = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }
    val refresh = remember { mutableIntStateOf(0) }; val comment = remember { mutableStateOf("") }; val log = remember { mutableStateOf("") }
    // detail starts as the card that was passed in and is replaced by the server's task. If the
    // response has no task, the previous detail is kept.
    var detail by remember(card) { mutableStateOf(card) }; var comments by remember(card) { mutableStateOf<List<JSONObject>>(emptyList()) }
    // The chosen target status starts at the card's own status, so Move stays disabled until a
    // different chip is picked.
    var target by remember(card) { mutableStateOf(card.text("status")) }
    val scope = rememberCoroutineScope()
    // Reloaded after each move or comment, which bump refresh.
    LaunchedEffect(id, refresh.intValue) {
        try {
            // The board name goes as a query parameter, so the Card is read from the board the
            // screen shows.
            val response = client.request("GET", "$base/tasks/${segment(id)}", mapOf("board" to board)).json()
            detail = response.optJSONObject("task") ?: detail; comments = rows(response, "comments")
        } catch (e: Exception) { error.value = failure(e) }
    }
    // Edit hands on the latest loaded detail, not the card the dialog was opened with.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        dismissButton = { if (!readOnly) TextButton(onClick = { onEdit(detail) }) { Text("Edit") } },
        title = { Text(text(detail, "title", "Untitled Card"), maxLines = 2) }, text = {
        Column(Modifier.heightIn(max = 470.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            FeatureCardContent(detail)
            if (!readOnly) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // One chip per status in supportedStatuses, in board order.
                    supportedStatuses.forEach { FilterChip(target == it, { target = it }, { Text(it) }) }
                }
                // Enabled only when the target differs from the loaded status, so moving a Card to
                // its current column is not possible.
                TextButton(enabled = !loading.value && target != detail.text("status"), onClick = {
                    scope.launch { kanbanDetailStatusUpdate(client, target, detail.text("status"), base, id, board, changed, loading, error, refresh) }
                }) { Text("Move") }
            }
            // A comment without an author is shown as from "You".
            comments.forEach { Text("${it.text("author", "You")}: ${it.text("body")}", style = MaterialTheme.typography.bodySmall) }
            if (!readOnly) {
                OutlinedTextField(comment.value, { comment.value = it }, label = { Text("Add a comment") })
                TextButton(enabled = !loading.value && comment.value.isNotBlank(), onClick = {
                    scope.launch { kanbanDetailCommentPost(client, base, id, board, changed, loading, comment, refresh, error) }
                }) { Text("Post comment") }
            }
            // Available in read-only mode too. The log text is kept in log and shown below as
            // monospace text.
            TextButton(enabled = !loading.value, onClick = { scope.launch { kanbanDetailLogLoad(client, base, id, board, loading, log, error) } }) { Text("Read worker log") }
            if (log.value.isNotEmpty()) Text(log.value, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            // One flag covers move, comment and log requests, and the last error stays until
            // another helper replaces it.
            if (loading.value) CircularProgressIndicator(Modifier.size(26.dp)); error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    })
}

/**
 * An empty board name is sent on the first load; the name from the response is then reused.
 */
@Composable fun KanbanScreen(client: HermesClient, profile: String, onBack: () -> Unit) {
    // The legacy web UI serves boards itself; a direct host through its Kanban plugin.
    val base = if (client.isLegacy) "/api/kanban" else "/api/plugins/kanban"
    // Keyed on client, so switching hosts starts with no columns and no board name.
    var columns by remember(client) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }; var readOnly by remember { mutableStateOf(false) }; var archived by remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }; val refresh = remember { mutableIntStateOf(0) }; val busy = remember { mutableStateOf(false) }
    val board = remember(client) { mutableStateOf<String?>(null) }; val detail = remember { mutableStateOf<JSONObject?>(null) }
    val result = remember { mutableStateOf<Pair<String, String>?>(null) }
    var editor by remember { mutableStateOf<JSONObject?>(null) }
    val scope = rememberCoroutineScope()
    // Toggling Archived reloads with include_archived. loading is cleared only if this run is
    // still active, so a run cancelled by a newer key leaves the spinner to the run that replaced
    // it.
    LaunchedEffect(client, refresh.intValue, archived) {
        loading = true; error.value = null
        try {
            val response = client.request("GET", "$base/board", mapOf("board" to board.value.orEmpty(), "profile" to profile, "include_archived" to archived.toString())).json()
            // A blank board name is kept as null. read_only hides all editing controls.
            board.value = response.text("board").ifBlank { null }; readOnly = response.flag("read_only"); columns = rows(response, "columns")
        } catch (e: Exception) { error.value = failure(e) } finally { if (isActive) loading = false }
    }
    // The subtitle shows the board name, and refresh bumps the counter that the load effect is
    // keyed on.
    FeatureFrame("Kanban", board.value, onBack, { refresh.intValue += 1 }, {
        // An empty JSONObject has no id, which the editor block below treats as a new Card.
        if (!readOnly) IconButton(enabled = !busy.value, onClick = { editor = JSONObject() }) { Icon(Icons.Rounded.Add, contentDescription = "New Card") }
    }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Retrying bumps refresh. The spinner covers both board loads and dispatcher runs.
            item { FeatureError(error.value) { refresh.intValue += 1 } }; if (loading || busy.value) item { FeatureLoading() }
            if (readOnly) item { StatusPill("Read only") }
            item {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // archived is a key of the load effect, so each tap reloads the board.
                    FilterChip(archived, { archived = !archived }, { Text("Archived") })
                    // The flag is true for Preview here and false for Run dispatcher below. Both
                    // share busy, error, result and refresh, and their output is shown through
                    // result.
                    TextButton(enabled = !busy.value && !readOnly, onClick = { scope.launch { dispatchKanbanBoard(client, base, true, busy, error, board, result, refresh) } }) { Text("Preview") }
                    TextButton(enabled = !busy.value && !readOnly, onClick = { scope.launch { dispatchKanbanBoard(client, base, false, busy, error, board, result, refresh) } }) { Text("Run dispatcher") }
                }
            }
            // Each column adds a header item followed by its Cards.
            columns.forEach { column ->
                val cards = rows(column, "tasks")
                // The column- and card- prefixes keep header keys and Card keys apart even if a
                // Card id equals a status. Two columns with the same status would repeat a key.
                item(key = "column-" + column.text("status")) { Text("${column.text("name", column.text("status"))} · ${cards.size}", style = MaterialTheme.typography.titleSmall) }
                // KanbanCardItem receives the detail holder, which the detail dialog below reads.
                items(cards.size, key = { "card-" + cards[it].text("id") }) { index -> KanbanCardItem(cards, detail)(this, index) }
            }
        }
    }
    // Edit closes the detail and opens the editor with the loaded Card. changed bumps refresh, so
    // the board reloads after a move or comment.
    detail.value?.let { card ->
        KanbanDetailDialog(client, base, board.value.orEmpty(), card, readOnly, { detail.value = null; editor = it }, { refresh.intValue += 1 }) { detail.value = null }
    }
    // An empty JSONObject opens the editor as a new Card; saving closes it and reloads the board.
    editor?.let { card -> CardEditorDialog(card.takeIf { it.has("id") }, { editor = null }) { edited ->
        if (card.has("id")) client.request("PATCH", "$base/tasks/${card.text("id").segment()}", mapOf("board" to board.value.orEmpty()), edited)
        else client.request("POST", "$base/tasks", mapOf("board" to board.value.orEmpty()), edited)
        // Reached only when the request returned without throwing, so a failed save leaves the
        // editor open.
        editor = null; refresh.intValue += 1
    } }
    // Shows the dispatcher's titled output until dismissed.
    result.value?.let { (title, text) -> TextPreviewDialog(title, text, { result.value = null }) }
}
