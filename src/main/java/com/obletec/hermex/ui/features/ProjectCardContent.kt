/*
 * Builds one project's card body from its JSON. A header row shows the name and a pill reading
 * Automatic or Project. A session count follows unless the client is legacy. Edit and Delete
 * buttons appear only when the isAuto flag is false. The card edits and deletes nothing itself: it
 * writes the chosen project into the editor or deleting state that the caller passes in. The
 * caller's busy state disables both buttons while it is true.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obletec.hermex.data.HermesClient

import org.json.JSONObject

/**
 * The body of a project card: name and kind, the session count on non-legacy servers, and the
 * Edit/Delete actions for user (non-auto) projects.
 */
@Composable
internal fun ColumnScope.ProjectCardContent(
    client: HermesClient,
    project: JSONObject,
    editor: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    deleting: MutableState<JSONObject?>
) {
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.SpaceBetween
    ) {
        Text(
            projectName(project, client.isLegacy),
            Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold
        )
        StatusPill(
            if (flag(
                    project,
                    "isAuto"
                )
            ) "Automatic" else "Project"
        )
    }
    // optInt falls back when sessionCount is missing or not numeric. For example, a sessionIds
    // array of three entries gives "3 sessions", and with neither key the count is 0.
    if (!client.isLegacy) Text(
        "${
            project.optInt("sessionCount", project.optJSONArray("sessionIds")?.length() ?: 0)
        } sessions", color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
    if (!flag(project, "isAuto")) Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // remember(project) keeps one click lambda per project across recompositions.
        TextButton(remember(project) { { editor.value = project } }, enabled = !busy.value)
        { Text("Edit") }
        TextButton(
            remember(project) {
                {
                    deleting.value = project
                }
            },
            enabled = !busy.value,
        )
        { Text("Delete") }
    }
}
