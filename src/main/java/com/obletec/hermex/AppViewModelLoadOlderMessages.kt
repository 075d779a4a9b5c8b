/*
 * Fetches an earlier page of a conversation's transcript and puts it before the messages already
 * loaded, both in olderMessages and in the reducer, then publishes the reducer's state.
 * ensureActiveContext runs between the fetch and the first change. Failures set the error only
 * while the captured generation still equals conversationGeneration.
 */
package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.Session
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.loadOlderMessages(api: HermesClient, session: Session, snapshot: AppState, generation: Int) {
    try {
        val page = api.transcriptPage(session, snapshot.nextTranscriptOffset)
        ensureActiveContext(api, generation)
        // The page comes first, so a repeated id keeps the fetched copy.
        olderMessages = (page.messages + olderMessages).distinctBy { it.id }
        reducer.prepend(page.messages)
        mutable.update {
            it.copy(
                transcript = reducer.state,
                hasOlderMessages = page.hasMore,
                nextTranscriptOffset = page.nextOffset,
                loadingOlder = false
            )
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (generation == conversationGeneration) mutable.update { it.copy(error = error.message, loadingOlder = false) }
    }
}
