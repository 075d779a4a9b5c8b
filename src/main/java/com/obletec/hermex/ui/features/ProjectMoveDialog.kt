/*
 * Lets the user move a session into one of the projects of its profile. Projects come from a REST
 * list on legacy hosts and from projects.tree otherwise, and a failed load only shows an error.
 * The choice is held in noProject and selected, and picking a project clears noProject, so the two
 * stay exclusive. State is read with the invoke operator and written with setTo from
 * ProjectsScreen.kt, and Move passes both holders to projectMoveDialogMove.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.Session
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Moves [session] into one of its profile's projects (or, on a legacy host, out of any project). */
@Composable
fun ProjectMoveDialog(client: HermesClient, session: Session, onDismiss: () -> Unit, onMoved: () -> Unit) {
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val noProject = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val projects = remember { mutableStateOf(emptyList<JSONObject>()) }
    val scope = rememberCoroutineScope()
    // Keyed on client and the session's profile, so the list reloads only when either changes.
    LaunchedEffect(client, session.profile) {
        try {
            // Only the rows under projects are kept.
            projects setTo rows(
                if (client.isLegacy) client.request("GET", "/api/projects")
                else client.call("projects.tree", body("profile" to session.profile)),
                "projects",
            )
        } catch (exception: Exception) {
            // The load failure text is shown at the bottom of the list.
            error setTo exception.failure()
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ProjectMoveDialogSingletons.moveToProjectTitle,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // "No project" is offered only on legacy hosts. On other hosts noProject stays
                // false, so Move needs a selected project.
                if (client.isLegacy) MoveChoice(noProject(), { noProject setTo true }, ProjectMoveDialogSingletons.noProjectLabel)
                projects().forEach { project ->
                    MoveChoice(!noProject() && selected() === project, { noProject setTo false; selected setTo project }) {
                        Text(project.text("name", project.text("path")))
                    }
                }
                // Shows the last error, from either the list load or the move.
                error()?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { scope.launch { projectMoveDialogMove(client, session, onMoved, saving, error, noProject, selected) } },
                enabled = !saving() && (noProject() || selected() != null),
            ) { Text("Move") }
        },
        dismissButton = { TextButton(onDismiss, content = ProjectMoveDialogSingletons.moveCancelLabel) },
    )
}

/**
 * One radio row. The whole row and the radio button both call onChoose.
 */
@Composable
private fun MoveChoice(chosen: Boolean, onChoose: () -> Unit, label: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().selectable(chosen, onClick = onChoose), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(chosen, onClick = onChoose)
        label()
    }
}
