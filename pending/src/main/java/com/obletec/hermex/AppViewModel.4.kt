package com.obletec.hermex

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.ProjectFolder
import com.obletec.hermex.data.SessionPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the screen state and starts network loads. Each load snapshots its inputs first and drops
 * the result if they changed while it ran.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(AppState())
    var client: HermesClient? = null
        private set
    private var libraryJob: Job? = null
    private var projectJob: Job? = null

    val state: StateFlow<AppState> = mutable

    fun refresh() {
        if (mutable.value.demo) return
        val api = client ?: return
        // Snapshot the filters before launching so the result can be checked against them
        // afterwards.
        val profile = mutable.value.profile
        val archive = mutable.value.archived
        val query = mutable.value.searchQuery
        viewModelScope.launch {
            mutable.update { it.copy(loading = true, error = null) }
            try {
                // Paging applies only to the plain list. A search returns every row, so hasMore is
                // false and nextOffset is 0.
                val page: SessionPage? = if (query.isBlank()) api.sessionsPage(profile, archive) else null
                val rows = page?.rows ?: api.searchSessions(query, profile)
                // Ignore the result if the client, profile or archive filter changed meanwhile.
                if (client === api && mutable.value.profile == profile && mutable.value.archived == archive) {
                    // A changed search query skips only the row update. Caching and the project
                    // reload still run.
                    if (mutable.value.searchQuery == query) {
                        mutable.update {
                            it.copy(
                                sessions = rows,
                                loading = false,
                                status = "connected",
                                hasMore = page?.hasMore ?: false,
                                nextOffset = page?.nextOffset ?: 0,
                            )
                        }
                    }
                    // Only unfiltered lists are cached, never search results.
                    if (query.isBlank()) cacheSessions(api.server.id, profile, rows)
                    loadProjects()
                }
            } catch (e: CancellationException) {
                // Rethrow so a cancelled job is not reported as an error.
                throw e
            } catch (e: Exception) {
                // The archive filter is not compared here, so an error is still shown after that
                // filter changes.
                if (client === api && mutable.value.profile == profile) {
                    mutable.update {
                        it.copy(
                            library = it.library.copy(loading = false, error = e.message),
                            loading = false,
                            error = e.message,
                        )
                    }
                }
            }
        }
    }

    fun loadProjects() {
        if (mutable.value.demo) return
        val api = client ?: return
        val profile = mutable.value.profile
        // Cancel the previous load so an older response cannot overwrite a newer one.
        libraryJob?.cancel()
        mutable.update { it.copy(library = it.library.copy(loading = true, error = null)) }
        libraryJob = viewModelScope.launch {
            try {
                val projects = api.projects(profile)
                if (client !== api || mutable.value.profile != profile) return@launch
                mutable.update { it.copy(library = it.library.copy(projects = projects, loading = false)) }
                loadProjectSessions()
            } catch (e: CancellationException) {
                // Cancellation comes from a newer loadProjects call and must not set an error.
                throw e
            } catch (e: Exception) {
                mutable.update { it.copy(library = it.library.copy(loading = false, error = e.message)) }
            }
        }
    }

    fun selectHomeProject(id: String?) {
        val value = mutable.value
        // Only known projects can be selected; null clears the selection.
        if (id != null && value.library.projects.none { it.id == id }) return
        projectJob?.cancel()
        mutable.update {
            it.copy(
                library = it.library.copy(selectedId = id, sessions = null, loadingSessions = false, error = null),
            )
        }
        loadProjectSessions()
    }

    private fun loadProjectSessions() {
        val value = mutable.value
        val selected: ProjectFolder = value.library.selected ?: return
        // Project sessions are loaded only for the live, unarchived, unsearched view.
        if (value.demo || value.archived || value.searchQuery.isNotBlank()) return
        val api = client ?: return
        projectJob?.cancel()
        mutable.update { it.copy(library = it.library.copy(loadingSessions = true, error = null)) }
        projectJob = viewModelScope.launch {
            try {
                val sessions = api.projectSessions(value.profile, selected)
                if (client !== api || mutable.value.library.selected?.id != selected.id) return@launch
                mutable.update { it.copy(library = it.library.copy(sessions = sessions, loadingSessions = false)) }
            } catch (e: CancellationException) {
                // Cancellation means another selection or reload took over, so the error stays
                // untouched.
                throw e
            } catch (e: Exception) {
                mutable.update { it.copy(library = it.library.copy(loadingSessions = false, error = e.message)) }
            }
        }
    }
}
