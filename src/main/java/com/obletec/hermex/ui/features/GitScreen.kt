/*
 * Shows the Git review status of the workspace at cwd and lets the user switch between uncommitted
 * changes and the branch's changes, open previews, discard files, commit staged work and list
 * branches. One LaunchedEffect loads the status whenever the client, root, scope or refresh
 * counter changes, and its files rows feed the LazyColumn. Row content comes from GitScreenItem,
 * which gets all the screen's state holders. Writes go through gitWrite, which bumps refresh on
 * success and so triggers a reload. The preview, discard, commit and branch dialogs open from
 * nullable or boolean state, and the busy flag disables actions while a request runs.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Plain getters and setters over the screen's state holders, so code that is handed a holder can
 * read or write it without touching value directly.
 */
internal fun readRoot(root: MutableState<String>): String = root.value
internal fun readScope(scopeName: MutableState<String>): String = scopeName.value
internal fun readBusy(busy: MutableState<Boolean>): Boolean = busy.value
internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
internal fun setError(error: MutableState<String?>, value: String?) { error.value = value }
internal fun setBranches(branches: MutableState<List<String>>, value: List<String>) { branches.value = value }
internal fun setPreview(preview: MutableState<Pair<String, String>?>, value: Pair<String, String>) { preview.value = value }
internal fun setConfirm(confirmState: MutableState<Pair<String, JSONObject>?>, value: Pair<String, JSONObject>?) { confirmState.value = value }

/** Posts one change to the repository (stage, unstage, discard), then reloads the status. */
internal fun gitWrite(
    scope: CoroutineScope,
    client: HermesClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    refresh: MutableIntState,
    route: String,
    value: JSONObject,
) {
    // busy is raised and the previous error cleared before the request, so the list shows its
    // spinner and an earlier failure does not stay on screen during the write.
    scope.launch {
        busy.value = true
        error.value = null
        try {
            client.request("POST", route, body = value)
            // Only a successful write bumps refresh. Since refresh.intValue is a key of
            // GitScreen's LaunchedEffect, the increment reloads the status.
            refresh.intValue++
        } catch (e: Exception) {
            // On any exception, the text from failure(e) goes to error and refresh is left alone,
            // so the shown status stays as it was.
            error.value = failure(e)
        } finally {
            // Runs on success and on failure, so busy never stays true after the write ends.
            busy.value = false
        }
    }
}

/** The repository at cwd: its changed files (uncommitted, or on this branch), their diffs, stage, discard and commit. */
@Composable
fun GitScreen(client: HermesClient, profile: String, cwd: String, onBack: () -> Unit) {
    val coroutine = rememberCoroutineScope()
    // Keyed on cwd, so opening another workspace resets root and, on the next line, drops the old
    // status.
    val root = remember(cwd) { mutableStateOf(cwd) }
    val status = remember(cwd) { mutableStateOf<JSONObject?>(null) }
    // Starts true, so the first frame shows the spinner instead of the not-a-repository message.
    val loading = remember { mutableStateOf(true) }
    val busy = remember { mutableStateOf(false) }
    val scopeName = remember { mutableStateOf("uncommitted") }
    val preview = remember { mutableStateOf<Pair<String, String>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val refresh = remember { mutableIntStateOf(0) }
    val confirm = remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    val commit = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val branches = remember { mutableStateOf(emptyList<String>()) }
    val branchesOpen = remember { mutableStateOf(false) }

    // Any change of client, root, scope or refresh cancels the running load and starts a new one.
    // Choosing a scope chip, a retry, a toolbar refresh and a successful write all reload.
    LaunchedEffect(client, root.value, scopeName.value, refresh.intValue) {
        loading.value = true
        error.value = null
        try {
            status.value = json(client.request("GET", "/api/git/review/status", mapOf("path" to root.value, "scope" to scopeName.value)))
        } catch (e: Exception) {
            error.value = failure(e)
        } finally {
            loading.value = false
        }
    }

    // Empty while status is null, for example before the first load or after a failed one.
    val files = status.value?.rows("files").orEmpty()
    FeatureFrame(
        title = "Git",
        subtitle = status.value?.text("branch")?.ifBlank { null } ?: profile,
        onBack = onBack,
        onRefresh = { refresh.intValue++ },
        actions = {
            TextButton(onClick = {
                branchesOpen.value = true
                coroutine.launch { GitBranchesLoader(client, busy, root, branches, error).load() }
            }) { Text("Branches") }
        },
    ) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip writes scopeName, which is a key of the load effect, so a tap
                    // reloads the file list for that scope.
                    FilterChip(scopeName.value == "uncommitted", { scopeName.value = "uncommitted" }, label = { Text("Uncommitted") })
                    FilterChip(scopeName.value == "branch", { scopeName.value = "branch" }, label = { Text("This branch") })
                }
            }
            // Retrying from the error bumps refresh, which runs the load again.
            item { FeatureError(error.value) { refresh.intValue++ } }
            // The same spinner covers a status load and a write in progress.
            if (loading.value || busy.value) item { FeatureLoading() }
            // flag defaults is_repo to true, so the empty state appears only when the host
            // explicitly reports false and no load is running.
            if (!loading.value && status.value?.flag("is_repo", true) == false) {
                item {
                    FeatureEmpty(
                        title = "Not a Git repository",
                        detail = "The selected workspace has no repository."
                    )
                }
            }
            // Rows are keyed by path. LazyColumn requires unique keys, so a status listing one
            // path twice would fail here.
            items(files.size, key = { files[it].text("path") }) { index ->
                GitScreenItem(files, coroutine, client, root, status, busy, scopeName, preview, error, refresh, confirm)(this, index)
            }
            // Committing applies only to uncommitted changes, so the button shows only in that
            // scope and only when at least one file is flagged staged.
            if (scopeName.value == "uncommitted" && files.any { it.flag("staged") }) {
                item {
                    Button(onClick = { commit.value = true }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("Commit staged") }
                }
            }
        }
    }

    // The pair is the dialog's title and text; closing it clears preview.
    preview.value?.let { TextPreviewDialog(it.first, it.second, { preview.value = null }) }
    // confirm holds a title and a request object that carries the route, path and file for the
    // discard.
    confirm.value?.let { (title, request) ->
        ConfirmAction(title, "Reverts ${request.text("file")} to its last commit. Uncommitted edits to it are lost.", "Discard", { confirm.value = null }) {
            // Cleared first, so the dialog closes before the write starts.
            confirm.value = null
            // The route comes from the stored request, and only path and file are sent in the
            // body.
            gitWrite(coroutine, client, busy, error, refresh, request.text("route"), body("path" to request.text("path"), "file" to request.text("file")))
        }
    }
    // Commit stays disabled while busy or while the message is blank. The commit itself runs in
    // commitReview.
    if (commit.value) {
        AlertDialog(
            onDismissRequest = { commit.value = false },
            title = { Text("Commit staged changes") },
            text = { OutlinedTextField(message.value, { message.value = it }, label = { Text("Commit message") }, enabled = !busy.value) },
            confirmButton = {
                TextButton(onClick = {
                    coroutine.launch { commitReview(client, busy, error, root, message, commit, refresh) }
                }, enabled = !busy.value && message.value.isNotBlank()) { Text("Commit") }
            },
            dismissButton = { TextButton(onClick = { commit.value = false }) { Text("Cancel") } },
        )
    }
    // Shows every branch name as plain text. Nothing here selects or switches a branch.
    if (branchesOpen.value) {
        AlertDialog(
            onDismissRequest = { branchesOpen.value = false },
            title = { Text("Branches") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    branches.value.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
                }
            },
            confirmButton = { TextButton(onClick = { branchesOpen.value = false }) { Text("Close") } },
        )
    }
}
