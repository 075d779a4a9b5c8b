package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.Session
import kotlinx.coroutines.flow.update

/** Reloads the full history and replaces the transcript if the same session is still open. */
internal suspend fun AppViewModel.reloadHistory(
    api: HermesClient,
    session: Session,
    generation: Int,
) {
    try {
        val messages = api.messages(session, 0)
        // Also drops the result if another session or profile is now open, so history never lands
        // in the wrong transcript.
        if (client != api || generation != conversationGeneration ||
            mutable.value.session?.profile != session.profile ||
            mutable.value.session?.id != session.id) {
            return
        }
        reducer.reset(messages, api.currentRuntimeId)
        mutable.update { it.copy(transcript = reducer.state) }
    } catch (error: Exception) {
        // On failure the current transcript stays as it is.
    } finally {
        // Cleared on every path, including failure.
        replacingHistory = false
    }
}
