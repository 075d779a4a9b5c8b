/*
 * Posts the trimmed comment text to the task's comments endpoint for the given board, with loading
 * raised around the request. Any exception is stored as the detail error.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient

internal suspend fun kanbanDetailCommentPost(client: HermesClient, base: String, id: String, board: String, changed: () -> Unit, loading: MutableState<Boolean>, comment: MutableState<String>, refresh: MutableIntState, error: MutableState<String?>) {
    setKanbanDetailLoading(loading, value = true)
    try {
        client.request("POST", "$base/tasks/${segment(id)}/comments", mapOf("board" to board), body("body" to getKanbanDetailComment(comment).trim()))
        // Reached only after the request returns, so a failed post keeps the typed comment.
        setKanbanDetailComment(comment, "")
        setKanbanDetailRefresh(refresh, getKanbanDetailRefresh(refresh) + 1)
        changed()
    } catch (e: Exception) {
        setKanbanDetailError(error, e.failure())
    } finally {
        setKanbanDetailLoading(loading, value = false)
    }
}
