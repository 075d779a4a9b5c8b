package com.obletec.hermex

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.system.SessionLink
import com.obletec.hermex.system.SharedContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val mutableState: MutableStateFlow<AppState> = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutableState

    var client: HermesClient? = null
        private set

    private var connectionJob: Job? = null
    private var eventsJob: Job? = null
    private var pendingLink: SessionLink? = null
    private var pendingShared: SharedContent? = null

    private fun connect(config: ServerConfig) {
        retire()
        // Start from a fresh state for the new server, keeping the server list and display preferences.
        mutableState.value = AppState(
            appearance = mutableState.value.appearance,
            servers = mutableState.value.servers,
            activeServer = config,
            connecting = true,
            connection = "connecting",
            showActivityDetails = mutableState.value.showActivityDetails,
        )

        // Constructing the client can throw on a bad server config.
        val probe = try {
            HermesClient(config)
        } catch (error: Exception) {
            // client is left unset, so neither the event collector nor the connect task starts.
            mutableState.update {
                it.copy(
                    connecting = false,
                    error = error.message,
                )
            }
            return
        }
        // Every later step checks client against probe, so once a newer connect() replaces client,
        // this connection's results are discarded instead of overwriting the newer state.
        client = probe
        // Follow the browser's cookie store so a prompted reauth persists without waiting for the next connect.
        probe.setOnBrowserCredentialChanged { credential ->
            viewModelScope.launch { persistBrowserCredential(config, credential) }
        }
        // Observed for the client's lifetime, not the connect task's.
        val events = viewModelScope.launch { probe.events.collect { handleEvent(it) } }
        eventsJob = events
        connectionJob = viewModelScope.launch {
            try {
                // Render the cached drawer first.
                val cached = withContext(Dispatchers.IO) {
                    Prefs.cachedSessions(getApplication(), config)
                }
                // Honor retirement after the IO suspension.
                if (client === probe) {
                    // The cached triple holds the active profile first, the sessions second and
                    // the profiles third.
                    mutableState.update {
                        it.copy(
                            profiles = cached.third,
                            activeProfile = cached.first,
                            sessions = cached.second,
                        )
                    }
                }
                val info = probe.connect()
                val profiles = probe.profiles()
                val activeId = probe.activeProfile()
                // Prefer the server's active profile, then the first listed one.
                val backendName = profiles.firstOrNull { it.id == activeId }?.id
                    ?: profiles.firstOrNull()?.id
                    ?: "default"
                // With an empty profile list this pages the "default" profile.
                val page = probe.sessionsPage(backendName)
                // A superseded connection yields here and applies nothing further.
                if (client !== probe) return@launch

                val rows = page.rows
                mutableState.update {
                    it.copy(
                        connecting = false,
                        connection = "connected",
                        serverInfo = info,
                        profiles = profiles,
                        activeProfile = backendName,
                        sessions = rows,
                        hasMoreSessions = page.hasMore,
                        sessionOffset = page.nextOffset,
                        error = null,
                    )
                }
                // Record the server's install id on its saved entry.
                val recorded = mutableState.value.servers.firstOrNull { it.id == config.id } ?: config
                // The server's install id wins; a null one keeps the saved id. If config is not in
                // the saved list, the map below leaves the list unchanged and only activeServer
                // gets the id.
                val updated = recorded.copy(installId = info.installId ?: recorded.installId)
                val servers = mutableState.value.servers.map { if (it.id == config.id) updated else it }
                // Whether this server is trusted, checked off the main thread.
                val trusted = withContext(Dispatchers.IO) { Prefs.trustHostnameAndPersist(updated, info.hostname) }
                // Re-checked because the IO call above suspends and a newer connect may have
                // replaced client meanwhile.
                if (client !== probe) return@launch
                mutableState.update { it.copy(servers = servers, activeServer = updated, trusted = trusted) }
                persistConfiguration(servers, config.id)
                cacheSessions(config.id, backendName, rows)

                loadProjects()
                // Runs in the background, off the connect path.
                viewModelScope.launch(Dispatchers.IO) {
                    // Uses the profile list captured during this connect, not any later state.
                    refreshSessions(config, profiles)
                }
                // Open a link that arrived before the connection settled.
                val destination = pendingLink
                if (destination != null) {
                    // The pending link is cleared before the server check, so a link meant for a
                    // different server is dropped rather than kept for a later connect.
                    pendingLink = null
                    if (destination.serverId == null || destination.serverId == probe.server.id) {
                        openLinked(destination)
                    }
                }
                // Likewise for shared content that arrived early.
                val shared = pendingShared
                if (shared != null) {
                    pendingShared = null
                    acceptShared(shared)
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling this job is not reported as a connection error by
                // the catch below.
                throw error
            } catch (error: Exception) {
                // A superseded connection's failure must not mark the newer connection as
                // disconnected.
                if (client !== probe) return@launch
                mutableState.update {
                    it.copy(
                        connecting = false,
                        connection = "disconnected",
                        error = error.message ?: "Could not connect to this server.",
                    )
                }
            }
        }
    }
}
