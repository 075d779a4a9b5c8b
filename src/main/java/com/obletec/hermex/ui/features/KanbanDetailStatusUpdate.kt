/*
 * Moves a task to the target status on the given board, using either a status PATCH or the legacy
 * block and unblock endpoints. Afterwards it bumps the refresh counter and calls changed. Loading
 * is raised and the old error cleared before the request, and any exception becomes the error.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import org.json.JSONObject

internal suspend fun kanbanDetailStatusUpdate(client: HermesClient, target: String, status: String, base: String, id: String, board: String, changed: () -> Unit, loading: MutableState<Boolean>, error: MutableState<String?>, refresh: MutableIntState) {
    setKanbanDetailLoading(loading, value = true)
    setKanbanDetailError(error, null)
    try {
        // Legacy servers move cards into and out of "blocked" through dedicated endpoints
        if (client.isLegacy && (target == "blocked" || status == "blocked" && target == "ready")) {
            // Because && binds tighter than ||, a target of blocked posts to block, and a status
            // of blocked with a target of ready posts to unblock.
            client.request("POST", "$base/tasks/${segment(id)}/${if (target == "blocked") "block" else "unblock"}", mapOf("board" to board), JSONObject())
        } else {
            client.request("PATCH", "$base/tasks/${segment(id)}", mapOf("board" to board), body("status" to target))
        }
        setKanbanDetailRefresh(refresh, getKanbanDetailRefresh(refresh) + 1)
        changed()
    } catch (e: Exception) {
        setKanbanDetailError(error, e.failure())
    } finally {
        setKanbanDetailLoading(loading, value = false)
    }
}
