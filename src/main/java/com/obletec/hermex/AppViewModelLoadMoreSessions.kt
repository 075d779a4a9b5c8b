/*
 * Fetches the next page of sessions for the profile and archive filter held in the snapshot, and
 * merges it into the live state. The result is dropped if the client, profile or archive filter
 * changed during the request, or if a search is now active. Cancellation is rethrown, and other
 * failures set the error only while the same client is current.
 */
package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.loadMoreSessions(api: HermesClient, snapshot: AppState) {
    try {
        val page = api.sessionsPage(snapshot.profile, snapshot.archived, snapshot.nextSessionsOffset)
        if (client != api || mutable.value.profile != snapshot.profile || mutable.value.archived != snapshot.archived || mutable.value.searchQuery.isNotBlank()) return
        // Held rows come first, so a repeated profile and id pair keeps the held row. For example,
        // 20 held rows plus 20 fetched rows with 5 overlapping gives 35.
        val merged = (mutable.value.sessions + page.rows)
            .distinctBy { it.profile to it.id }
        // A page that adds no new rows ends paging.
        val grew = merged.size > mutable.value.sessions.size
        mutable.update {
            it.copy(
                sessions = merged,
                hasMoreSessions = page.hasMore && grew,
                nextSessionsOffset = page.nextOffset,
                loadingMore = false
            )
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (client == api) mutable.update { it.copy(error = error.message, loadingMore = false) }
    }
}
