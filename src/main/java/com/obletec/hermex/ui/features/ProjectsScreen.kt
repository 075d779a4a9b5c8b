/*
 * Lists a profile's projects, opens one to show its sessions, and creates, renames and deletes
 * projects. Legacy hosts use REST routes and project_id and name fields; other hosts use
 * projects.* calls and id and label fields, so reads go through projectId and projectName. State
 * is kept in holders plus delegated vars: this screen uses the vars, and item content, click
 * handlers and the delete helper get the holders. A refresh counter reloads the list, and a reload
 * re-selects the open project by id. The selected project keys the session load.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.hermex.contains
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.Session
import com.obletec.hermex.data.decodeProjectFolders
import com.obletec.hermex.data.projectFolderSessions
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The content of one lazy list item by its index, as an object that can be remembered and handed on. */
internal interface LazyItemContent {
    /**
     * Called as content(this, index) inside items, with the LazyItemScope and the row index.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int)
}

/**
 * Writes the holder's value, so a write can read as state setTo value.
 */
internal infix fun <T> MutableState<T>.setTo(value: T) {
    this.value = value
}

/**
 * Reads the holder's value, so state() can stand for state.value.
 */
internal operator fun <T> State<T>.invoke(): T = value

/** A project row's id: legacy hosts name it project_id, others id. */
internal fun JSONObject.projectId(legacy: Boolean): String = text(if (legacy) "project_id" else "id")

/** A project row's name (legacy hosts: name, others: label); a blank one gives its id. */
internal fun projectName(project: JSONObject, legacy: Boolean): String =
    project.text(if (legacy) "name" else "label", project.projectId(legacy))

/** Creates a project (an empty row) or renames one; a folder is asked only for a new project on a direct host. */
@Composable private fun ProjectEditorDialog(
    project: JSONObject,
    legacy: Boolean,
    onDismiss: () -> Unit,
    onSave: suspend (String, String) -> Unit,
) {
    // A project without an id, such as the empty row from the add button, is created; any other is
    // renamed.
    val creating = project.projectId(legacy).isEmpty()
    // A rename starts from the current name, or from the id when the name is blank.
    val name = remember(project) { mutableStateOf(if (creating) "" else projectName(project, legacy)) }
    val folder = remember(project) { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!busy()) onDismiss() },
        title = { Text(if (creating) "New project" else "Rename project") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(name(), { name setTo it }, label = {
                    Text("Name")
                }, singleLine = true)
                // The folder is asked for only when a direct host creates a project, and only then
                // does Create require it to be non-blank. Renames and legacy creates need just a
                // name.
                if (creating && !legacy) OutlinedTextField(folder(), { folder setTo it }, supportingText = {
                    // This is display text only; nothing here checks the entered path.
                    Text("An existing absolute folder path, e.g. /workspace/my-project")
                }, label = {
                    Text("Folder on your host")
                }, singleLine = true)
                error()?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy() && name().isNotBlank() && (!creating || legacy || folder().isNotBlank()),
                onClick = { scope.launch { projectEditorDialogSave(onSave, busy, error, name, folder) } },
            ) { Text(if (creating) "Create" else "Save") }
        },
        dismissButton = {
            TextButton(onDismiss, enabled = !busy()) {
                Text("Cancel")
            }
        },
    )
}

/** The profile's projects; a selected one shows its sessions, and a session opens in the chat. */
@Composable
fun ProjectsScreen(client: HermesClient, profile: String, onBack: () -> Unit, onOpenSession: (Session) -> Unit) {
    // Read once per composition and used to pick routes, field names and whether the folder field
    // shows.
    val legacy = client.isLegacy
    // Null until the first list arrives; keyed on client, so another host starts empty.
    var projects by remember(client) { mutableStateOf<List<JSONObject>?>(null) }
    // Null while the selected project's sessions load; not keyed on client.
    var sessions by remember { mutableStateOf<List<Session>?>(null) }
    // Each holder also backs a delegated var. The var is used in this screen, and the holder is
    // passed to items, handlers and helpers that write to it.
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val refreshState = remember { mutableIntStateOf(0) }; var refresh by refreshState
    val busyState = remember { mutableStateOf(false) }; val busy by busyState
    val selectedState = remember { mutableStateOf<JSONObject?>(null) }; var selected by selectedState
    val editorState = remember { mutableStateOf<JSONObject?>(null) }; var editor by editorState
    val deletingState = remember { mutableStateOf<JSONObject?>(null) }; var deleting by deletingState
    val scope = rememberCoroutineScope()
    // Legacy hosts list every project through REST, others the profile's through projects.tree.
    LaunchedEffect(client, profile, refresh) {
        error = null
        try {
            // rows keeps the projects array from either response.
            val list = rows(if (legacy) client.request("GET", "/api/projects") else client.call("projects.tree", body("profile" to profile)), "projects")
            // A rename gives a new row object with the same id, so the open project is replaced by
            // that new row and its title updates.
            projects = list
            // The open project follows its renamed row, and closes once it is gone.
            selected = selected?.let { open -> list.firstOrNull { it.projectId(legacy) == open.projectId(legacy) } }
        } catch (exception: Exception) { error = failure(exception) }
    }
    // Hosts that can't list a project's sessions get the profile's sessions that the project holds.
    LaunchedEffect(selected) {
        // Cleared first, so a newly opened project shows the spinner. With nothing selected, the
        // effect stops after clearing.
        sessions = null
        // The one row is wrapped in a JSONArray so decodeProjectFolders can read it; a row that
        // gives no folder stops here with sessions still null.
        val folder = selected?.let { decodeProjectFolders(JSONArray().put(it), legacy).firstOrNull() } ?: return@LaunchedEffect
        try {
            // A null answer from projectFolderSessions falls back to the profile's sessions that
            // fall in the folder.
            sessions = client.projectFolderSessions(profile, folder) ?: client.sessions(profile).filter { it in folder }
        } catch (exception: Exception) { error = failure(exception) }
    }
    // With a project open, back closes it instead of leaving the screen, and the subtitle reads
    // Sessions.
    FeatureFrame(selected?.let { projectName(it, legacy) } ?: "Projects", if (selected == null) profile else "Sessions",
        if (selected == null) onBack else { { selected = null } }, { refresh += 1 }, {
        // Creation is offered only from the project list, not inside a project.
        if (selected == null) IconButton(enabled = !busy, onClick = { editor = JSONObject() }) {
            // The description is the only text screen readers get for this icon.
            Icon(
                imageVector = Icons.Rounded.Add,
                contentDescription = "Create project"
            )
        }
    }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Retry bumps refresh, which reloads the projects.
            item { FeatureError(error) { refresh += 1 } }
            val project = selected
            val list = projects
            if (project == null) {
                // The spinner shows before the first list, unless that load failed, and while a
                // delete runs.
                if ((list == null && error == null) || busy) item {
                    FeatureLoading()
                }
                if (list != null && list.isEmpty()) item {
                    FeatureEmpty(
                        "No projects yet",
                        "Create a project to organize your sessions."
                    )
                }
                // Rows are keyed by project id, which must be unique in the list.
                if (list != null) items(list.size, key = { list[it].projectId(legacy) }) { index ->
                    ProjectItemContent(list, selectedState, client, editorState, busyState, deletingState)(this, index)
                }
            } else {
                // Automatic projects get neither Rename nor Delete.
                if (!flag(project, "isAuto")) item {
                    // Shown only for projects not flagged isAuto.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // remember(project) keeps each handler object the same across
                        // recompositions until another project is opened.
                        TextButton(remember(project) { ProjectsScreenEdit(project, editorState) }, enabled = !busy) {
                            Text("Rename")
                        }
                        TextButton(remember(project) { ProjectsScreenRequestDelete(project, deletingState) }, enabled = !busy) {
                            Text(
                                text = "Delete",
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                }
                val chats = sessions
                // Spinner while the sessions are null, unless an error is shown.
                if (chats == null && error == null) item { FeatureLoading() }
                if (chats != null && chats.isEmpty()) item {
                    FeatureEmpty(
                        "No sessions in this project",
                        "Move a session here from its menu."
                    )
                }
                // Sessions are keyed by id, and opening one goes through onOpenSession.
                if (chats != null) items(chats.size, key = { chats[it].id }) { index ->
                    SessionItemContent(chats, onOpenSession)(this, index)
                }
            }
        }
    }
    // An empty row opens the editor for a new project. Legacy hosts name projects; direct hosts
    // label a folder of theirs, scoped to the profile.
    editor?.let { project -> ProjectEditorDialog(project, legacy, { editor = null }) { name, folder ->
        val id = project.projectId(legacy)
        // Four cases from host type and id. For example, a direct host with an empty id calls
        // projects.create with the profile, the name as label and the folder as path; a legacy
        // rename posts project_id and name.
        when {
            legacy && id.isEmpty() -> client.request("POST", "/api/projects/create", body = body("name" to name))
            legacy -> client.request("POST", "/api/projects/rename", body = body("project_id" to id, "name" to name))
            id.isEmpty() -> client.call("projects.create", body("profile" to profile, "label" to name, "path" to folder))
            else -> client.call("projects.rename", body("profile" to profile, "id" to id, "label" to name))
        }
        // Reached only when the call did not throw, so a failed save keeps the editor open.
        editor = null; refresh += 1
    } }
    // The confirmation names the project and says its sessions stay on the host.
    deleting?.let { project -> ConfirmAction("Delete project?", "“${projectName(project, legacy)}” goes; its sessions stay on your host.", "Delete", { deleting = null }) {
        // Cleared before the delete starts, so the dialog closes at once.
        deleting = null
        // The helper gets the busy, error and refresh holders, so it can show progress, report
        // failure and reload the list.
        scope.launch { projectsScreenDeleteProject(client, project, profile, busyState, errorState, refreshState) }
    } }
}
