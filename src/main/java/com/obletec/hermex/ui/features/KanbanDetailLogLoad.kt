/*
 * Loads a task's worker log for the board into log, with loading raised around the request and any
 * exception stored as the error.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient

internal suspend fun kanbanDetailLogLoad(client: HermesClient, base: String, id: String, board: String, loading: MutableState<Boolean>, log: MutableState<String>, error: MutableState<String?>) {
    setKanbanDetailLoading(loading, value = true)
    try {
        // If the response's exists flag is false, log gets a no-log message. Otherwise blank
        // content is replaced by a placeholder.
        client.request("GET", "$base/tasks/${segment(id)}/log", mapOf("board" to board, "tail" to "16384")).json().let { setKanbanDetailLog(log, if (it.flag("exists", true)) it.text("content").ifBlank { "No log content." } else "This Card has no worker log.") }
    } catch (e: Exception) {
        setKanbanDetailError(error, e.failure())
    } finally {
        setKanbanDetailLoading(loading, value = false)
    }
}
