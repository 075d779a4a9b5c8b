/*
 * Every state write is gated on client still being api and conversationGeneration still equal to
 * generation, so a superseded call changes nothing. Cancellation is rethrown. Any other exception
 * clears loadingChat and shows its message, again only for a current caller.
 */
package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.Session
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Shows the cached transcript first, then replaces it with the server's page and attaches to the session. */
internal suspend fun AppViewModel.openSession(
    api: HermesClient,
    session: Session,
    generation: Int,
) {
    try {
        // The read runs on the IO dispatcher; for example, profile a and id 7 read the key
        // messages:a:7.
        val cached = withContext(Dispatchers.IO) {
            store.cache(api.server.id, "messages:${session.profile}:${session.id}")
        }
        if (cached != null && client == api && generation == conversationGeneration) {
            reducer.reset(parseMessages(JSONArray(cached)))
            mutable.update { it.copy(transcript = reducer.state) }
        }
        api.switchProfile(session.profile)
        ensureActiveContext(api, generation)
        val page = api.transcriptPage(session)
        // This check is repeated because the page request may outlast a switch to another session.
        if (client != api || generation != conversationGeneration) return
        reducer.reset(page.messages)
        mutable.update { it.copy(transcript = reducer.state, hasOlderMessages = page.hasMore,
            nextTranscriptOffset = page.nextOffset) }
        val status = api.attach(session)
        if (client == api && generation == conversationGeneration) {
            mutable.update { it.copy(session = status, loadingChat = false, connection = "connected", error = null) }
            // Only a running session is monitored, and the transcript is persisted only for a
            // current caller.
            if (status.running) monitor(api, status, generation)
            persistTranscript(); return
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (client == api && generation == conversationGeneration) mutable.update { it.copy(loadingChat = false, error = error.message) }
    }
}
