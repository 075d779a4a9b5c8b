/*
 * Builds a card's JSON body from the editor's state holders and passes it to the caller's save
 * function. The saving flag is raised around the call, and any exception is stored as the editor's
 * error.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun cardEditorSave(save: suspend (JSONObject) -> Unit, idempotencyKey: String, saving: MutableState<Boolean>, error: MutableState<String?>, title: MutableState<String>, description: MutableState<String>, priority: MutableIntState, card: JSONObject?, assignee: MutableState<String>) {
    setCardEditorSaving(saving, value = true)
    // Clears the error left by an earlier attempt before this save starts.
    setCardEditorError(error, null)
    try {
        save(body(
            "title" to cardEditorTitle(title).trim(),
            "body" to cardEditorDescription(description),
            "priority" to cardEditorPriority(priority),
            "idempotency_key" to idempotencyKey
        ).apply {
            // Only send the assignee for new cards or when it was changed
            if (card == null || cardEditorAssignee(assignee) != card.text("assignee")) put("assignee", cardEditorAssignee(assignee))
        })
    } catch (e: Exception) {
        setCardEditorError(error, e.failure())
    } finally {
        // Runs on success and on failure, so the saving flag is lowered even when save throws.
        setCardEditorSaving(saving, value = false)
    }
}
