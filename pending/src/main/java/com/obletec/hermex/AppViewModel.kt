package com.obletec.hermex

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.obletec.hermex.browser.PhoneBrowserAccess
import com.obletec.hermex.data.BrowserController
import com.obletec.hermex.data.ChatMessage
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.SecureStore
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.normalizeServerAddress
import com.obletec.hermex.system.RunNotifications
import com.obletec.hermex.system.SessionLink
import com.obletec.hermex.system.SharedContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import java.util.concurrent.ConcurrentHashMap

class AppViewModel(application: Application) : AndroidViewModel(application) {
  private val store = SecureStore(application)
  private val initialServers = store.servers()
  /**
   * Start with the stored active server if it is still listed, else the first server, else none.
   */
  private val mutable = MutableStateFlow(
    AppState(
      servers = initialServers,
      server = initialServers.firstOrNull { it.id == store.activeId() } ?: initialServers.firstOrNull(),
      appearance = store.appearance(),
      showActivityDetails = store.activityDetails(),
    ),
  )
  val state: StateFlow<AppState> = mutable.asStateFlow()

  var client: HermesClient? = null
    private set
  private var connectionJob: Job? = null
  private var chatJob: Job? = null
  private var submitJob: Job? = null
  private var draftJob: Job? = null
  private var libraryJob: Job? = null
  private var eventsJob: Job? = null
  private var searchJob: Job? = null
  private var browserJob: Job? = null
  private var projectJob: Job? = null
  private var browserController: BrowserController? = null
  private var olderMessages: List<ChatMessage> = emptyList()
  private var reducer = TranscriptReducer()
  private val notifications = RunNotifications(application)
  private val backgroundState = MutableStateFlow(false)
  private val trustRevisions = ConcurrentHashMap<String, Int>()
  private val configurationLock = Any()
  private var background = false
  private var pendingLink: SessionLink? = null
  private var pendingShared: SharedContent? = null
  private var monitoredSessionKey: String? = null
  private var replacingHistory = false
  private var conversationGeneration = 0
  @Volatile private var configurationRevision = 0
  @Volatile private var activityDetailsRevision = 0

  init {
    mutable.value.server?.let(::connect)
    viewModelScope.launch {
      // The overlay is republished only when the app state or the background flag actually
      // changes.
      combine(mutable, backgroundState) { appState, inBackground -> BrowserOverlaySnapshot(appState, inBackground) }
        .distinctUntilChanged()
        .collect { publishBrowserOverlay(it) }
    }
    viewModelScope.launch {
      // A lost phone-browser connection always stops the phone browser session here.
      PhoneBrowserAccess.connected.collect { connected -> if (!connected) stopPhoneBrowser() }
    }
  }

  /**
   * An open session is keyed as "profile:id". Without one, the key is the new-chat draft key for
   * the current profile and project.
   */
  private val conversationKey: String
    get() = mutable.value.session?.let { "${it.profile}:${it.id}" }
      ?: newChatDraftKey(mutable.value.profile, mutable.value.newChatProject)

  fun clearError() {
    reducer.clearError()
    mutable.update { it.copy(transcript = it.transcript.copy(error = null), error = null, errorDetails = null) }
  }

  fun navigate(destination: Destination) {
    if (destination != Destination.CHAT) stopPhoneBrowser()
    val client = client
    // On a legacy client, screens other than HOME and SETTINGS open only once the operation runs.
    // The captured generation and profile drop that navigation if the conversation or profile
    // changed in the meantime.
    if (client != null && client.isLegacy && destination !in listOf(Destination.HOME, Destination.SETTINGS)) {
      val profile = mutable.value.profile
      val generation = conversationGeneration
      operation { _ ->
        if (generation == conversationGeneration && mutable.value.profile == profile) {
          mutable.update { it.copy(destination = destination, error = null) }
        }
      }
      return
    }
    mutable.update { it.copy(destination = destination, error = null) }
  }

  fun back() {
    stopPhoneBrowser()
    // Persist the transcript before leaving chat so it is saved while CHAT is still current.
    if (mutable.value.destination == Destination.CHAT) persistTranscript()
    mutable.update { it.copy(destination = Destination.HOME, error = null) }
    // Refresh only on a live connection, not in preview or while disconnected.
    if (mutable.value.connection == "connected") refresh()
  }

  fun appearance(value: String) {
    mutable.update { it.copy(appearance = value) }
    viewModelScope.launch(Dispatchers.IO) { store.setAppearance(value) }
  }

  fun setActivityDetails(value: Boolean) {
    mutable.update { it.copy(showActivityDetails = value) }
    // The UI updates at once, while the disk write runs on IO and is checked against this
    // revision.
    activityDetailsRevision++
    val revision = activityDetailsRevision
    viewModelScope.launch(Dispatchers.IO) {
      synchronized(configurationLock) {
        // Only the latest toggle is written; older pending writes are skipped.
        if (revision == activityDetailsRevision) store.setActivityDetails(value)
      }
    }
  }

  fun explore() {
    // Retire the current connection before the demo state replaces everything except the display
    // preferences.
    retire()
    mutable.value = AppState(
      profiles = Demo.profiles,
      profile = "hermes",
      sessions = Demo.sessions.filter { it.profile == "hermes" },
      library = ChatLibrary(Demo.projects("hermes")),
      connection = "preview",
      demo = true,
      appearance = mutable.value.appearance,
      showActivityDetails = mutable.value.showActivityDetails,
    )
  }

  fun leaveDemo() {
    // Servers are reread from the store. No server is active and no connection starts.
    mutable.value = AppState(
      servers = store.servers(),
      appearance = mutable.value.appearance,
      showActivityDetails = mutable.value.showActivityDetails,
    )
  }

  fun saveServer(server: ServerConfig) {
    // An invalid address shows its error and saves nothing. A blank name becomes "Hermes".
    val config = try {
      val url = normalizeServerAddress(server.url)
      server.copy(name = server.name.ifBlank { "Hermes" }, url = url)
    } catch (e: Exception) {
      mutable.update { it.copy(error = e.message) }
      return
    }
    // An entry with the same id is replaced and moved to the end.
    val list = mutable.value.servers.filter { it.id != config.id } + config
    mutable.update { it.copy(servers = list, demo = false) }
    persistConfiguration(list, config.id)
    connect(config)
  }

  fun selectServer(server: ServerConfig) {
    persistConfiguration(mutable.value.servers, server.id)
    connect(server)
  }

  fun removeServer(server: ServerConfig) {
    val list = mutable.value.servers.filter { it.id != server.id }
    // Removing the active server makes the first remaining one active, or none if the list is
    // empty.
    val activeId = if (mutable.value.server?.id == server.id) list.firstOrNull()?.id else mutable.value.server?.id
    persistConfiguration(list, activeId, server.id)
    if (mutable.value.server?.id == server.id) {
      retire()
      mutable.value = AppState(
        servers = list,
        appearance = mutable.value.appearance,
        showActivityDetails = mutable.value.showActivityDetails,
      )
      list.firstOrNull()?.let(::connect)
    } else {
      mutable.update { it.copy(servers = list) }
    }
  }
}
