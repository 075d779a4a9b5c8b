/*
 * Moves a session to another project through the legacy endpoint or the workspace-move call,
 * chosen by client.isLegacy, holding saving true throughout and reporting any exception through
 * error.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.Session
import org.json.JSONObject

internal suspend fun projectMoveDialogMove(
    client: HermesClient,
    session: Session,
    onMoved: () -> Unit,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    noProject: MutableState<Boolean>,
    selected: MutableState<JSONObject?>,
) {
    saving setTo true
    error setTo null
    try {
        if (client.isLegacy) {
            // A null project_id is sent when noProject is set; otherwise a null selection throws
            // here and is reported as an error.
            val projectId = if (noProject()) null else selected()!!.projectId(true)
            client.request(
                "POST",
                "/api/session/move",
                body = body("session_id" to session.id, "project_id" to projectId),
            )
        } else {
            // The newer call has no no-project case, so a selection is required and its path
            // becomes cwd.
            val project = selected() ?: throw IllegalStateException("Choose a project first.")
            client.call(
                "session.workspace.move",
                body(
                    "session_key" to session.id,
                    "cwd" to project.text("path"),
                    "profile" to session.profile,
                ),
            )
        }
        // Reached only when the request returned without throwing.
        onMoved()
    } catch (exception: Exception) {
        error setTo exception.failure()
    } finally {
        saving setTo false
    }
}
