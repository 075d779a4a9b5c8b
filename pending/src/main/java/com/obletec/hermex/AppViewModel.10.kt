package com.obletec.hermex

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obletec.hermex.data.BrowserController
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.SecureStore
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.Session
import com.obletec.hermex.system.AgentRunService
import com.obletec.hermex.system.RecentSessionWidget
import com.obletec.hermex.system.RunNotifications
import com.obletec.hermex.system.SessionLink
import com.obletec.hermex.system.SharedContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SecureStore(application)
    /**
     * Profiles come from the cache and fall back to "hermes" when nothing is cached.
     */
    private val mutable = MutableStateFlow(AppState(browserState = BrowserState(profile = store.getCache("", "browserProfile") ?: "hermes"), browserContext = AppRepository.ChatContext(store.getCache("", "lastProfile") ?: "hermes")))
    private val notifications = RunNotifications(application)

    private var client: HermesClient? = null

    private var monitoredSessionKey: String? = null
    private var pendingShared: SharedContent? = null
    private var pendingLink: SessionLink? = null
    private var browserController: BrowserController? = null
    private var reducer = TranscriptReducer()
    private var replacingHistory = false
    private var conversationGeneration = 0

    @Volatile
    private var configurationRevision = 0

    // Serializes writes of the server list so only the newest revision is stored.
    private val configurationLock = Any()

    private data class BrowserOverlaySnapshot(
        val visible: Boolean,
        val context: String,
        val server: String?,
        val profile: String,
        val session: String?,
        val status: String,
        val reply: String,
        val requests: List<String>,
        val error: String?,
        val busy: Boolean,
    )

    private fun pauseMonitoring() {
        if (AgentRunService.isActive) {
            AgentRunService.stop(getApplication(), false)
            RecentSessionWidget.pause(getApplication())
        }
        monitoredSessionKey = null
    }

    private fun completeMonitoring(api: HermesClient) {
        val pendingDraft = reducer.queuedText.isNotBlank()
        // While queued text is waiting, monitoring stays as it is: no notification is shown and
        // the service is not stopped.
        if (pendingDraft) return
        val session = mutable.value.session
        if (session != null) {
            notifications.show(
                key = monitoredSessionKey ?: session.id,
                title = session.title.ifBlank { "Hermes" },
                body = if (reducer.state.error == null) "Run complete" else "Run failed. Open the session to review.",
                failed = false,
                serverId = api.server.id,
                profile = session.profile,
            )
        }
        monitoredSessionKey = null
        AgentRunService.stop(getApplication())
        // The connection is suspended only if the app is in the background and no browser
        // controller still needs it.
        if (background && browserController == null) {
            api.suspendConnection()
        }
    }

    private fun reloadHistory(api: HermesClient) {
        // Skips while a reload is in flight or a run is still producing output.
        if (replacingHistory || mutable.value.transcript.running) return
        val reference = mutable.value.session ?: return
        val generation = conversationGeneration
        replacingHistory = true
        viewModelScope.launch {
            try {
                repository.clearSession()
                val loaded = repository.openSession(reference.copy(token = null, active = false))
                // The result is dropped if the conversation or the selected session changed while
                // loading.
                if (conversationGeneration != generation || mutable.value.session != reference) return@launch
                mutable.update { it.copy(session = loaded, transcript = reducer.reset(), error = null, loading = false) }
            } catch (error: Throwable) {
                if (conversationGeneration == generation) {
                    mutable.update { it.copy(error = error.message ?: error.javaClass.simpleName, loading = false) }
                }
            } finally {
                // Only a load that still belongs to the current conversation clears the flag.
                if (conversationGeneration == generation) {
                    replacingHistory = false
                }
            }
        }
    }

    private fun cacheSessions(serverId: String, profile: String, sessions: List<Session>) {
        viewModelScope.launch(Dispatchers.IO) {
            store.putCache(serverId, "lastProfile", profile)
            // Only the first 200 sessions are cached per profile.
            store.putCache(serverId, "sessions:$profile", JSONArray().apply { sessions.take(200).forEach { put(it.json()) } }.toString())
        }
    }

    private fun persistTranscript() {
        val snapshot = mutable.value
        val chatTarget = snapshot.session ?: return
        val serverId = snapshot.server?.id ?: return
        // Only the last 500 messages are cached, under a key such as "messages:hermes:abc".
        val messages = snapshot.transcript.messages.takeLast(500)
        val json = JSONArray().apply { messages.forEach { put(it.json()) } }.toString()
        viewModelScope.launch(Dispatchers.IO) { store.putCache(serverId, "messages:${chatTarget.profile}:${chatTarget.id}", json) }
    }

    fun acceptShared(content: SharedContent) {
        // Shared content is held until a server is connected and loading ends.
        if (mutable.value.server == null || mutable.value.loading) {
            pendingShared = content
            mutable.update { it.copy(error = "Connect your server to review the shared content before sending.") }
        } else {
            if (mutable.value.destination != Destination.CHAT) newChat()
            // Blank parts are dropped, so draft "Hi" plus shared "note" becomes "Hi\n\nnote".
            if (content.text.isNotBlank()) draft(listOf(mutable.value.draft, content.text).filter { it.isNotBlank() }.joinToString("\n\n"))
            if (content.uris.isNotEmpty()) { stageFiles(content.uris); return }
        }
    }

    fun acceptLink(link: SessionLink) {
        // A link to a server that is not configured only sets a notice and opens nothing.
        link.serverId?.let { id -> if (mutable.value.servers.none { it.id == id }) { mutable.update { it.copy(linkNotice = "This link belongs to a server that is no longer configured.") }; return } }
        val target = link.serverId?.let { id -> mutable.value.servers.firstOrNull { it.id == id } }
        // The link is held until the switch to its server finishes.
        if (target != null && target.id != mutable.value.server?.id) { pendingLink = link; selectServer(target); return }
        // While loading, the link is deferred rather than opened right away.
        if (mutable.value.loading) pendingLink = link else openLinked(link)
    }

    private fun openLinked(link: SessionLink) {
        // A blank id starts a new chat in the link's profile.
        if (link.id.isBlank()) newChat(link.profile) else openSession(Session(link.id, link.profile))
    }

    fun openLatest() {
        val current = mutable.value
        when {
            current.session != null -> openSession(current.session)
            current.sessions.isNotEmpty() -> openSession(current.sessions.first())
            else -> newChat()
        }
    }

    fun requestVoice() = mutable.update { it.copy(voiceRequested = true) }
    fun consumeVoiceRequest() = mutable.update { it.copy(voiceRequested = false) }

    private fun persistConfiguration(servers: List<ServerConfig>, activeId: String?, removedId: String? = null) {
        // Each call bumps the revision. A queued write whose revision is no longer current is
        // skipped, so a slower older write cannot overwrite a newer server list.
        configurationRevision++
        val revision = configurationRevision
        viewModelScope.launch(Dispatchers.IO) {
            // The removal and the save run under one lock, so writes from different calls never
            // interleave.
            synchronized(configurationLock) {
                if (revision == configurationRevision) {
                    if (removedId != null) store.removeServer(removedId)
                    store.saveServers(servers, activeId)
                }
            }
        }
    }

    private var background = false
    private val backgroundState = MutableStateFlow(false)
    fun onBackground() {
        background = true
        backgroundState.value = true
        saveDraftNow()
        persistTranscript()
        // The connection stays open while the run service is active or a browser controller
        // exists.
        if (!AgentRunService.isActive && browserController == null) client?.suspendConnection()
    }
    fun onForeground() {
        backgroundState.value = false
        // The background state always resets, but reconnecting happens only after a real
        // background period.
        if (!background) return
        background = false
        if (client != null && !mutable.value.demo && browserController == null) reconnect()
    }
    override fun onCleared() {
        // The browser and monitoring are stopped before the client is closed.
        stopPhoneBrowser()
        pauseMonitoring()
        client?.close()
        super.onCleared()
    }
}
