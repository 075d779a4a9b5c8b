/*
 * Deletes a project via the legacy endpoint or projects.delete scoped by profile, chosen by
 * client.isLegacy, toggling busy around the request and turning exceptions into error text.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import org.json.JSONObject

internal suspend fun projectsScreenDeleteProject(
    client: HermesClient,
    project: JSONObject,
    profile: String,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    refresh: MutableIntState,
) {
    busy setTo true
    error setTo null
    try {
        if (client.isLegacy) {
            client.request("POST", "/api/projects/delete", body = body("project_id" to project.projectId(true)))
        } else {
            client.call("projects.delete", body("profile" to profile, "id" to project.projectId(false)))
        }
        // Incremented only after a successful delete; a failed request leaves refresh unchanged.
        refresh setTo refresh() + 1
    } catch (exception: Exception) {
        error setTo exception.failure()
    } finally {
        busy setTo false
    }
}
