package com.obletec.hermex

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val _state: MutableStateFlow<AppState>
    val state: StateFlow<AppState>

    private var client: HermesClient? = null

    private var searchJob: Job? = null

    private var projectJob: Job? = null

    fun searchSessions(query: String) {
        searchJob?.cancel()
        projectJob?.cancel()
        // The project load was just cancelled, so its error and loading flag are cleared here, or
        // the flag would stay set with nothing left to reset it.
        _state.update {
            it.copy(
                library = it.library.copy(projectError = null, loadingProject = false),
                searchQuery = query,
            )
        }
        // A blank query returns to the unfiltered list, so the project sessions are reloaded too.
        // This runs before the demo check and so still happens in demo mode.
        if (query.isBlank()) loadProjectSessions()
        if (_state.value.demo) return
        val currentClient = client ?: return
        val profile = _state.value.profile
        searchJob = viewModelScope.launch {
            // debounce rapid typing
            delay(300)
            _state.update { it.copy(loadingSessions = true) }
            try {
                // A blank query fetches the first page of the plain list. A search returns one
                // unpaged list, so hasMore becomes false and the offset 0.
                val result = if (query.isBlank()) currentClient.sessionsPage(profile, _state.value.archived) else null
                val sessions = result?.rows ?: currentClient.searchSessions(query, profile)
                // drop results that went stale after a client, profile or query change
                if (getClient() === currentClient && _state.value.profile == profile && _state.value.searchQuery == query) {
                    _state.update {
                        it.copy(
                            sessions = sessions,
                            loadingSessions = false,
                            hasMoreSessions = result?.hasMore ?: false,
                            sessionSearchNextOffset = result?.nextOffset ?: 0,
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so a cancelled search stops quietly instead of being reported as
                // lastError.
                throw e
            } catch (e: Exception) {
                if (getClient() === currentClient) _state.update { it.copy(loadingSessions = false, lastError = e.message) }
            }
        }
    }

    fun loadMoreSessions() {
        val current = _state.value
        // Paging only applies to the unfiltered list. The loadingMore guard stops a second call
        // from appending the same page twice.
        if (!current.hasMoreSessions || current.loadingMore || current.searchQuery.isNotBlank()) return
        val currentClient = client ?: return
        _state.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            try {
                // This reads the state captured before launch, so profile, archived flag and
                // offset all match the list being extended.
                val page = currentClient.sessionsPage(current.profile, current.archived, current.sessionSearchNextOffset)
                if (getClient() === currentClient) {
                    _state.update {
                        it.copy(
                            sessions = it.sessions + page.rows,
                            hasMoreSessions = page.hasMore,
                            sessionSearchNextOffset = page.nextOffset,
                            loadingMore = false,
                        )
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Clearing loadingMore lets a later call retry, and the offset is unchanged, so
                // the same page is requested again.
                if (getClient() === currentClient) _state.update { it.copy(loadingMore = false, lastError = e.message) }
            }
        }
    }

    fun reconnect() {
        stopPhoneBrowser()
        val current = client ?: return
        viewModelScope.launch {
            try {
                _state.update { it.copy(connectionStatus = "connecting", lastError = null) }
                current.connect()
                // Reattaches the open session on the new connection.
                _state.value.session?.let { current.attach(it) }
                // Drops the outcome if the client was replaced while connecting.
                if (getClient() === current) {
                    _state.update { it.copy(connectionStatus = "connected") }
                    refresh()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (getClient() === current) {
                    _state.update { it.copy(connectionStatus = "disconnected", lastError = e.message) }
                }
            }
        }
    }

    init {
        val initialState = AppState(
            projectMode = prefs.getString("project_mode", "all") ?: "all",
            pinnedProjectKeys = prefs.getStringSet("project_keys", emptySet())
                ?.filter { it.isNotBlank() }
                ?.map(::wireProjectKey)
                ?.toSet()
                ?: emptySet(),
        )
        _state = MutableStateFlow(initialState)
        state = _state
    }
}
