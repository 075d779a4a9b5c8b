/*
 * Holds the app's whole UI state in one MutableStateFlow of AppState and drives it from user
 * actions, events from the server client, and lifecycle callbacks. At most one HermesClient is
 * live at a time: connect retires the old one, builds a new client, shows cached sessions and then
 * replaces them with live data. Background coroutines capture the client and
 * conversationGeneration and check both by identity before writing, so results from a replaced
 * server or conversation are dropped. Server list and settings are written to SecureStore on IO
 * threads under configurationLock, and revision counters let only the newest write land. Phone
 * browser control adds a controller, a foreground service and an overlay whose contents are
 * recomputed from the state and the background flag.
 */
package com.obletec.hermex

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.obletec.hermex.browser.PhoneBrowserAccess
import com.obletec.hermex.browser.PhoneBrowserOverlay
import com.obletec.hermex.browser.PhoneBrowserOverlayState
import com.obletec.hermex.browser.PhoneBrowserSessionService
import com.obletec.hermex.data.BrowserController
import com.obletec.hermex.data.ChatMessage
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.PhoneBrowserTrust
import com.obletec.hermex.data.ProjectFolder
import com.obletec.hermex.data.SecureStore
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerInfo
import com.obletec.hermex.data.Session
import com.obletec.hermex.data.SessionPage
import com.obletec.hermex.data.Wire
import com.obletec.hermex.data.normalizeServerAddress
import com.obletec.hermex.system.AgentRunService
import com.obletec.hermex.system.RecentSessionWidget
import com.obletec.hermex.system.RunNotifications
import com.obletec.hermex.system.SessionLink
import com.obletec.hermex.system.SharedContent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Construction reads the saved servers and preferences synchronously and, through init, starts
 * connecting to the active server straight away.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
  /**
   * The reads just below run on the constructing thread; later writes to this store are launched
   * on Dispatchers.IO.
   */
  internal val store = SecureStore(application)
  /**
   * Captured once so the initial state and its active server come from the same list.
   */
  private val initialServers = store.servers()
  /**
   * The active server is the saved one whose id matches the stored active id, else the first saved
   * one. Example: saved [a, b] with active id b gives b; with an id that matches nothing it gives
   * a; with no saved servers it is null and init does not connect.
   */
  internal val mutable = MutableStateFlow(
    AppState(
      servers = initialServers,
      server = initialServers.firstOrNull { it.id == store.activeId() } ?: initialServers.firstOrNull(),
      appearance = store.appearance(),
      showActivityDetails = store.activityDetails(),
    ),
  )
  val state: StateFlow<AppState> = mutable.asStateFlow()

  /**
   * Coroutines keep the client they started with and compare it with this field using ===, so a
   * new connection makes all older work discard its results.
   */
  var client: HermesClient? = null
    private set
  /**
   * Each job below tracks one kind of task so that starting a new one, or retire, can cancel the
   * previous one.
   */
  private var connectionJob: Job? = null
  private var chatJob: Job? = null
  private var submitJob: Job? = null
  private var draftJob: Job? = null
  private var libraryJob: Job? = null
  private var eventsJob: Job? = null
  private var searchJob: Job? = null
  private var browserJob: Job? = null
  internal var projectJob: Job? = null
  /**
   * Non-null from the moment armPhoneBrowser builds a controller until stopPhoneBrowser clears it,
   * or the controller's run loop ends.
   */
  internal var browserController: BrowserController? = null
  /**
   * Earlier pages of the open conversation; receive puts them before the history in a snapshot, so
   * loaded pages survive a rehydrate.
   */
  internal var olderMessages: List<ChatMessage> = emptyList()
  /**
   * Replaced with a fresh instance whenever the shown conversation changes, so no transcript state
   * carries over.
   */
  internal var reducer = TranscriptReducer()
  private val notifications = RunNotifications(application)
  /**
   * Mirrors background as a flow so the overlay collector in init can combine it with the app
   * state.
   */
  private val backgroundState = MutableStateFlow(false)
  /**
   * Per-server counter bumped by each allow or revoke of browser trust; a pending IO write
   * compares its captured value with the current one and gives up if a newer request came in.
   */
  internal val trustRevisions = ConcurrentHashMap<String, Int>()
  // Serializes writes of the server list so only the newest revision is stored.
  internal val configurationLock = Any()
  /**
   * True between onBackground and onForeground; decides whether finishing a run or stopping
   * browser control also suspends the connection.
   */
  private var background = false
  /**
   * A link that arrived while the app was loading or switching servers; connect opens it once the
   * new connection has settled.
   */
  private var pendingLink: SessionLink? = null
  private var pendingShared: SharedContent? = null
  /**
   * Session id reported to AgentRunService; kept across monitor calls so updates go to the same
   * entry, and cleared when monitoring pauses or completes.
   */
  private var monitoredSessionKey: String? = null
  /**
   * Set by reloadHistory before it launches, so that a second reload request is ignored while one
   * is in progress.
   */
  internal var replacingHistory = false
  /** Incremented whenever the shown conversation is replaced; coroutines capture it
   * so that results arriving late are dropped. */
  internal var conversationGeneration = 0
  /**
   * Volatile because it is incremented on the calling thread but read by IO coroutines, which
   * compare it with the value they captured.
   */
  @Volatile internal var configurationRevision = 0
  @Volatile private var activityDetailsRevision = 0

  /**
   * Connects right away when a server is saved, then starts two collectors for the lifetime of the
   * view model.
   */
  init {
    mutable.value.server?.let(::connect)
    viewModelScope.launch {
      // The snapshot is a data class, so distinctUntilChanged compares its fields; a state change
      // that only edits the draft produces an equal snapshot and no overlay update.
      combine(mutable, backgroundState) { appState, inBackground -> browserOverlaySnapshot(appState, inBackground) }
        .distinctUntilChanged()
        .collect { publishBrowserOverlay(it) }
    }
    viewModelScope.launch {
      // Each change of the accessibility connection flag is handed to PhoneBrowserStopCollector.
      PhoneBrowserAccess.connected.collect(PhoneBrowserStopCollector(this@AppViewModel))
    }
  }

  /**
   * Storage key for the current draft. For an open session with profile "p" and id "42" it is
   * "p:42"; for an unsaved chat it comes from newChatDraftKey with the profile and the chosen
   * project.
   */
  private val conversationKey: String
    get() = mutable.value.session?.let { "${it.profile}:${it.id}" }
      ?: newChatDraftKey(mutable.value.profile, mutable.value.newChatProject)

  /**
   * The reducer is cleared as well; otherwise the next reducer.state copied into the transcript
   * would bring the error back.
   */
  fun clearError() {
    reducer.clearError()
    mutable.update { it.copy(transcript = it.transcript.copy(error = null), error = null, notice = null) }
  }

  /**
   * Any destination other than chat ends phone browser control. On a legacy client, destinations
   * other than HOME and SETTINGS go through the navigate overload inside operation, and only if
   * the conversation and profile are still the same when it runs.
   */
  fun navigate(destination: Destination) {
    if (destination != Destination.CHAT) stopPhoneBrowser()
    val client = client
    if (client != null && client.isLegacy && destination !in listOf(Destination.HOME, Destination.SETTINGS)) {
      val profile = mutable.value.profile
      val generation = conversationGeneration
      operation { api ->
        if (generation == conversationGeneration && mutable.value.profile == profile) {
          navigate(api, profile, generation, destination)
        }
      }
      return
    }
    mutable.update { it.copy(destination = destination, error = null) }
  }

  /**
   * Leaving the chat saves its transcript to the offline cache first; the session list is reloaded
   * only while connected.
   */
  fun back() {
    stopPhoneBrowser()
    if (mutable.value.destination == Destination.CHAT) persistTranscript()
    mutable.update { it.copy(destination = Destination.HOME, error = null) }
    if (mutable.value.connection == "connected") refresh()
  }

  /**
   * The IO task reads the current value inside the lock rather than the argument, so whichever
   * task runs last still stores the newest choice.
   */
  fun appearance(value: String) {
    mutable.update { it.copy(appearance = value) }
    // The latest choice is written under the lock, so an older write never lands last.
    viewModelScope.launch(Dispatchers.IO) { synchronized(configurationLock) { store.setAppearance(mutable.value.appearance) } }
  }

  /**
   * The revision is incremented on the calling thread before launching; tapping twice quickly
   * gives revisions n and n+1, and only the task holding n+1 writes.
   */
  fun setActivityDetails(value: Boolean) {
    mutable.update { it.copy(showActivityDetails = value) }
    activityDetailsRevision++
    val revision = activityDetailsRevision
    viewModelScope.launch(Dispatchers.IO) {
      synchronized(configurationLock) {
        // Only the latest toggle is written; older pending writes are skipped.
        if (revision == activityDetailsRevision) store.setActivityDetails(value)
      }
    }
  }

  /**
   * Drops any live connection, then replaces the whole state with demo data for the profile
   * "hermes". Only the display preferences carry over; the server list is left at the AppState
   * default.
   */
  fun explore() {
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

  /**
   * Servers are reloaded from the store, but none is selected and nothing connects; the user picks
   * a server to leave the preview fully.
   */
  fun leaveDemo() {
    mutable.value = AppState(
      servers = store.servers(),
      appearance = mutable.value.appearance,
      showActivityDetails = mutable.value.showActivityDetails,
    )
  }

  /**
   * normalizeServerAddress may throw, and its message becomes the visible error with nothing
   * saved. A blank name becomes "Hermes". An existing entry with the same id is removed and the
   * new one appended, so saving b into [a, b, c] gives [a, c, b]; the list is then saved and
   * connected.
   */
  fun saveServer(server: ServerConfig) {
    val config = try {
      val url = normalizeServerAddress(server.url)
      server.copy(name = server.name.ifBlank { "Hermes" }, url = url)
    } catch (e: Exception) {
      mutable.update { it.copy(error = e.message) }
      return
    }
    val list = mutable.value.servers.filter { it.id != config.id } + config
    mutable.update { it.copy(servers = list, demo = false) }
    persistConfiguration(list, config.id)
    connect(config)
  }

  /**
   * The active id is saved first; connect then resets the state around the chosen server.
   */
  fun selectServer(server: ServerConfig) {
    persistConfiguration(mutable.value.servers, server.id)
    connect(server)
  }

  /**
   * Removing the active server makes the first remaining one active, so removing a from [a, b]
   * activates b; removing an inactive server keeps the current one. The removed id is passed so
   * the store can delete its entry.
   */
  fun removeServer(server: ServerConfig) {
    val list = mutable.value.servers.filter { it.id != server.id }
    val activeId = if (mutable.value.server?.id == server.id) list.firstOrNull()?.id else mutable.value.server?.id
    persistConfiguration(list, activeId, server.id)
    // For the active server the connection is torn down and the state reset before reconnecting to
    // the new first entry, if there is one.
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

  /**
   * The notice is set at once, without waiting for the IO task to finish clearing.
   */
  fun clearOfflineCache() {
    val id = mutable.value.server?.id ?: return
    viewModelScope.launch(Dispatchers.IO) {
      store.clearCache(id)
    }
    mutable.update { it.copy(notice = "Offline data for this server was cleared.") }
  }

  /**
   * Tears down everything tied to the current client and conversation. saveDraftNow runs while the
   * state still shows the old conversation, so a pending draft is saved under its own key. Bumping
   * conversationGeneration makes in-flight coroutines drop their results; closing and clearing the
   * client does the same for checks done with ===.
   */
  private fun retire() {
    stopPhoneBrowser()
    pauseMonitoring()
    monitoredSessionKey = null
    conversationGeneration += 1
    submitJob?.cancel()
    saveDraftNow()
    connectionJob?.cancel()
    eventsJob?.cancel()
    chatJob?.cancel()
    searchJob?.cancel()
    libraryJob?.cancel()
    projectJob?.cancel()
    olderMessages = emptyList()
    client?.close()
    client = null
    reducer = TranscriptReducer()
  }

  /**
   * Runs in a fixed order: retire, reset the state, build the client, subscribe to its events,
   * then load the cached drawer and live data in connectionJob. Any failure in that job marks the
   * state disconnected unless a newer connection has replaced it.
   */
  private fun connect(config: ServerConfig) {
    retire()
    // Start from a fresh state for the new server, keeping the server list and display preferences.
    mutable.value = AppState(
      appearance = mutable.value.appearance,
      servers = mutable.value.servers,
      server = config,
      connection = "connecting",
      showActivityDetails = mutable.value.showActivityDetails,
    )

    // Constructing the client can throw on a bad server config.
    val probe = try {
      HermesClient(config)
    } catch (error: Exception) {
      mutable.update {
        it.copy(
          connection = "disconnected",
          error = error.message,
        )
      }
      return
    }
    // Assigned before any coroutine starts, so their checks against probe succeed until the next
    // connect or retire.
    client = probe
    // Follow the browser's cookie store so a prompted reauth persists without waiting for the next connect.
    probe.onBrowserCredentialChanged = { credential ->
      viewModelScope.launch { ConnectedServerUpdater(this@AppViewModel, probe, config, credential).run() }
    }
    // Observed for the client's lifetime, not the connect task's.
    eventsJob = viewModelScope.launch { probe.events.collect(ClientMessageCollector(this@AppViewModel, probe)) }
    // Network calls below may throw; the catch at the end turns them into a disconnected state
    // with a message.
    connectionJob = viewModelScope.launch {
      try {
        // Render the cached drawer first.
        val cached = withContext(Dispatchers.IO) {
          // The triple holds the cached profile first, cached sessions second and cached profiles
          // third, matching the fields they fill below.
          cachedState(config)
        }
        // Honor retirement after the IO suspension.
        if (client === probe) {
          mutable.update {
            it.copy(
              profiles = cached.third,
              profile = cached.first,
              sessions = cached.second,
            )
          }
        }
        val info = probe.connect()
        val profiles = probe.profiles()
        val activeId = probe.activeProfile()
        // Prefer the server's active profile, then the first listed one.
        val profile = profiles.firstOrNull { it.id == activeId }?.id
          ?: profiles.firstOrNull()?.id
          ?: "default"
        // Only the first page is fetched here; hasMore and nextOffset let loadMoreSessions
        // continue from it.
        val page = probe.sessionsPage(profile)
        // A superseded connection yields here and applies nothing further.
        if (client !== probe) return@launch

        val rows = page.rows
        mutable.update {
          it.copy(
            connection = "connected",
            info = info,
            profiles = profiles,
            profile = profile,
            sessions = rows,
            hasMoreSessions = page.hasMore,
            nextSessionsOffset = page.nextOffset,
            error = null,
          )
        }
        // Record the server's install id on its saved entry.
        val recorded = mutable.value.servers.firstOrNull { it.id == config.id } ?: config
        // The server's install id wins; a null one keeps the saved id. If config is not in
        // the saved list, the map below leaves the list unchanged and only server
        // gets the id.
        val updated = recorded.copy(installId = info.installId ?: recorded.installId)
        val servers = mutable.value.servers.map { if (it.id == config.id) updated else it }
        // Whether this server is trusted, checked off the main thread.
        val trusted = withContext(Dispatchers.IO) { isPhoneTrusted(updated, info) }
        if (client !== probe) return@launch
        mutable.update { it.copy(servers = servers, server = updated, phoneBrowserTrusted = trusted) }
        // Saves the list with the install id filled in and keeps this server as the active one.
        persistConfiguration(servers, config.id)
        cacheSessions(config.id, profile, rows)

        loadProjects()
        // Runs in the background, off the connect path.
        viewModelScope.launch(Dispatchers.IO) {
          storeProfiles(config, profiles)
        }
        // Open a link that arrived before the connection settled.
        val destination = pendingLink
        // A link for another server is dropped here; acceptLink already switched servers for links
        // that named a configured one.
        if (destination != null) {
          pendingLink = null
          if (destination.serverId == null || destination.serverId == probe.server.id) {
            openLinked(destination)
          }
        }
        // Likewise for shared content that arrived early.
        val shared = pendingShared
        if (shared != null) {
          pendingShared = null
          // Shared content is handled only after the connection has settled, so a new chat can be
          // opened and its draft filled.
          acceptShared(shared)
        }
      } catch (error: CancellationException) {
        throw error
      } catch (error: Exception) {
        if (client !== probe) return@launch
        mutable.update {
          it.copy(
            connection = "disconnected",
            error = error.message ?: "Could not connect to this server.",
          )
        }
      }
    }
  }

  /**
   * Does nothing in the demo or without a client. A blank query reads a page of active or archived
   * sessions; any other query searches the profile instead and leaves paging turned off.
   */
  fun refresh() {
    if (mutable.value.demo) return
    val api = client ?: return
    val profile = mutable.value.profile
    val archive = mutable.value.archived
    val query = mutable.value.searchQuery
    viewModelScope.launch {
      mutable.update { it.copy(loading = true, error = null) }
      try {
        val page: SessionPage? = if (query.isBlank()) api.sessionsPage(profile, archive) else null
        val rows = page?.rows ?: api.searchSessions(query, profile)
        // Ignore the result if the client, profile or archive filter changed meanwhile.
        if (client === api && mutable.value.profile == profile && mutable.value.archived == archive) {
          if (mutable.value.searchQuery == query) {
            mutable.update {
              it.copy(
                sessions = rows,
                loading = false,
                connection = "connected",
                hasMoreSessions = page?.hasMore ?: false,
                nextSessionsOffset = page?.nextOffset ?: 0,
              )
            }
          }
          // Only unfiltered lists are cached, so search results never replace the offline list.
          if (query.isBlank()) cacheSessions(api.server.id, profile, rows)
          loadProjects()
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // The error is shown on the project library and on the main screen, and the loading flags
        // are cleared.
        if (client === api && mutable.value.profile == profile) {
          mutable.update {
            it.copy(
              library = it.library.copy(loadingProjects = false, error = e.message),
              loading = false,
              error = e.message,
            )
          }
        }
      }
    }
  }

  /**
   * Cancels any earlier library load so an older profile's projects cannot arrive after this
   * one's; the loading flag is set before the job starts.
   */
  fun loadProjects() {
    if (mutable.value.demo) return
    val api = client ?: return
    val profile = mutable.value.profile
    libraryJob?.cancel()
    mutable.update { it.copy(library = it.library.copy(loadingProjects = true, error = null)) }
    libraryJob = viewModelScope.launch {
      loadProjects(api, profile)
    }
  }

  /**
   * An unknown project id is ignored; null clears the selection. The old project's session list is
   * cleared before the new one loads.
   */
  fun selectHomeProject(id: String?) {
    val value = mutable.value
    // Only known projects can be selected; null clears the selection.
    if (id != null && value.library.projects.none { it.id == id }) return
    projectJob?.cancel()
    mutable.update {
      it.copy(
        library = it.library.copy(selectedId = id, projectSessions = null, loadingSessions = false, error = null),
      )
    }
    loadProjectSessions()
  }

  /**
   * Runs only with a selected project, outside the demo, for unarchived sessions and without a
   * search; the state snapshot is passed on to the loader.
   */
  internal fun loadProjectSessions() {
    val value = mutable.value
    val selected: ProjectFolder = value.library.selected ?: return
    if (value.demo || value.archived || value.searchQuery.isNotBlank()) return
    val api = client ?: return
    projectJob?.cancel()
    mutable.update { it.copy(library = it.library.copy(loadingSessions = true, error = null)) }
    projectJob = viewModelScope.launch {
      loadProjectSessions(api, value, selected)
    }
  }

  /**
   * The query is stored at once and earlier search and project loads are cancelled. Typing "a"
   * then "ab" within 300 ms cancels the first job during its delay, so only "ab" is requested. A
   * blank query reloads the first page and the selected project's sessions.
   */
  fun searchSessions(query: String) {
    searchJob?.cancel()
    projectJob?.cancel()
    mutable.update {
      it.copy(
        library = it.library.copy(error = null, loadingSessions = false),
        searchQuery = query,
      )
    }
    if (query.isBlank()) loadProjectSessions()
    if (mutable.value.demo) return
    val currentClient = client ?: return
    val profile = mutable.value.profile
    searchJob = viewModelScope.launch {
      // debounce rapid typing
      delay(300)
      mutable.update { it.copy(loading = true) }
      try {
        // The archive filter is read after the delay, so a change made while debouncing is used.
        val result = if (query.isBlank()) currentClient.sessionsPage(profile, mutable.value.archived) else null
        val sessions = result?.rows ?: currentClient.searchSessions(query, profile)
        // drop results that went stale after a client, profile or query change
        if (client === currentClient && mutable.value.profile == profile && mutable.value.searchQuery == query) {
          mutable.update {
            it.copy(
              sessions = sessions,
              loading = false,
              hasMoreSessions = result?.hasMore ?: false,
              nextSessionsOffset = result?.nextOffset ?: 0,
            )
          }
        }
      } catch (e: CancellationException) {
        // Rethrown so a cancelled search stops quietly instead of being reported as an
        // error.
        throw e
      } catch (e: Exception) {
        // A failed search clears the spinner and shows the message, unless the client has changed
        // since.
        if (client === currentClient) mutable.update { it.copy(loading = false, error = e.message) }
      }
    }
  }

  /**
   * Returns early when there are no more pages, a page is already loading or a search is active;
   * loadingMore is set before launching so a second tap in the meantime returns at once.
   */
  fun loadMoreSessions() {
    val current = mutable.value
    if (!current.hasMoreSessions || current.loadingMore || current.searchQuery.isNotBlank()) return
    val currentClient = client ?: return
    mutable.update { it.copy(loadingMore = true) }
    viewModelScope.launch {
      loadMoreSessions(currentClient, current)
    }
  }

  /**
   * Reuses the existing client rather than building a new one, attaches the open session again,
   * and reloads the list on success. Both outcomes are applied only if that client is still
   * current.
   */
  fun reconnect() {
    stopPhoneBrowser()
    val current = client ?: return
    viewModelScope.launch {
      try {
        mutable.update { it.copy(connection = "connecting", error = null) }
        current.connect()
        mutable.value.session?.let { current.attach(it) }
        if (client === current) {
          mutable.update { it.copy(connection = "connected") }
          refresh()
        }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        if (client === current) {
          mutable.update { it.copy(connection = "disconnected", error = e.message) }
        }
      }
    }
  }

  /**
   * Switching profile clears the open conversation the same way newChat does and resets the
   * library. Outside the demo, cached sessions for the profile are shown first, then the host
   * switches profile and the list is reloaded.
   */
  fun selectProfile(profile: String) {
    stopPhoneBrowser()
    pauseMonitoring()
    conversationGeneration++
    chatJob?.cancel(); submitJob?.cancel(); searchJob?.cancel(); libraryJob?.cancel(); projectJob?.cancel()
    client?.detachSession()
    saveDraftNow()
    reducer = TranscriptReducer()
    olderMessages = emptyList()
    mutable.update {
      it.copy(
        profile = profile,
        sessions = emptyList(),
        library = ChatLibrary(loadingProjects = !it.demo),
        newChatProject = null,
        session = null,
        transcript = TranscriptState(),
        draft = "",
        attachments = emptyList(),
        loadingChat = false,
        hasOlderMessages = false,
        loadingOlder = false
      )
    }
    if (mutable.value.demo) {
      mutable.update {
        it.copy(
          sessions = Demo.sessions.filter { s -> s.profile == profile },
          library = ChatLibrary(projects = Demo.projects(profile))
        )
      }
    } else {
      val api = client ?: return
      val generation = conversationGeneration
      viewModelScope.launch {
        try {
          val cachedSessions = withContext(Dispatchers.IO) {
            selectProfileCached(api, profile)
          }
          // ensureActiveContext throws a cancellation when the client or conversation changed
          // during the IO read; the catch rethrows it, so nothing from an old selection is
          // applied.
          ensureActiveContext(api, generation)
          if (cachedSessions != null) {
            // The cache holds the JSON written by cacheSessions; entries that Wire.session cannot
            // read are skipped.
            val cached = Wire.objects(JSONArray(cachedSessions))
              .mapNotNull { Wire.session(it, profile) }
            mutable.update { it.copy(sessions = cached) }
          }
          api.switchProfile(profile)
          ensureActiveContext(api, generation)
          refresh()
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          if (client === api && generation == conversationGeneration) {
            mutable.update {
              it.copy(
                library = it.library.copy(loadingProjects = false, error = error.message),
                loading = false,
                error = error.message
              )
            }
          }
        }
      }
    }
  }

  /**
   * Viewing archived sessions clears the project selection, since loadProjectSessions runs only
   * for unarchived sessions.
   */
  fun archived(value: Boolean) {
    projectJob?.cancel()
    mutable.update {
      it.copy(
        archived = value,
        library = it.library.copy(
          selectedId = if (value) null else it.library.selectedId,
          projectSessions = null,
          loadingSessions = false
        )
      )
    }
    refresh()
  }

  /**
   * Outside the demo, on a client that is not legacy, a project without a working folder is
   * refused before anything is reset; a missing client counts as not legacy. The old
   * conversation's draft is saved before the state changes, and loadDraft runs after it, so each
   * is stored under its own conversation key.
   */
  fun newChat(profile: String = mutable.value.profile, project: ProjectFolder? = null) {
    stopPhoneBrowser()
    if (project != null && !mutable.value.demo &&
      !(client?.isLegacy ?: false) && project.path.isBlank()
    ) {
      mutable.update {
        it.copy(error = "This project has no working folder. Choose a project with a folder or use the default workspace.")
      }
      return
    }
    pauseMonitoring()
    conversationGeneration++
    submitJob?.cancel()
    client?.detachSession()
    saveDraftNow()
    chatJob?.cancel(); reducer = TranscriptReducer(); olderMessages = emptyList()
    mutable.update {
      it.copy(
        destination = Destination.CHAT,
        profile = profile,
        library = if (it.profile == profile) it.library else ChatLibrary(),
        newChatProject = project,
        session = null,
        transcript = TranscriptState(),
        draft = "",
        attachments = emptyList(),
        loadingChat = false,
        error = null,
        hasOlderMessages = false,
        loadingOlder = false
      )
    }
    loadDraft()
  }

  /**
   * The generation is read after the increment, so the loader started below is the only one whose
   * results are accepted. loadingChat stays true until the transcript arrives, which blocks submit
   * and event handling for this chat.
   */
  fun openSession(session: Session) {
    stopPhoneBrowser()
    pauseMonitoring()
    conversationGeneration++
    submitJob?.cancel()
    client?.detachSession()
    val generation = conversationGeneration
    saveDraftNow()
    chatJob?.cancel(); reducer = TranscriptReducer(); olderMessages = emptyList()
    mutable.update {
      it.copy(
        destination = Destination.CHAT,
        profile = session.profile,
        library = if (it.profile == session.profile) it.library else ChatLibrary(),
        newChatProject = null,
        draft = "",
        session = session,
        transcript = TranscriptState(),
        attachments = emptyList(),
        loadingChat = true,
        error = null,
        hasOlderMessages = false,
        loadingOlder = false
      )
    }
    loadDraft()
    if (mutable.value.demo) {
      // In the demo the transcript is filled from fixed demo messages without any network call.
      reducer.reset(Demo.messages())
      mutable.update { it.copy(transcript = reducer.state, loadingChat = false) }
    } else {
      val api = client ?: return
      chatJob = viewModelScope.launch {
        openSession(api, session, generation)
      }
    }
  }

  /**
   * Does nothing without an open session, without older pages, or while a page is loading. The
   * flag is cleared in finally only for the same conversation; switching conversations already
   * reset it.
   */
  fun loadOlderMessages() {
    val oldState = mutable.value
    val session = oldState.session
    if (session == null || !oldState.hasOlderMessages || oldState.loadingOlder) return
    val api = client ?: return
    val generation = conversationGeneration
    mutable.update { it.copy(loadingOlder = true) }
    viewModelScope.launch {
      try {
        loadOlderMessages(api, session, oldState, generation)
      } finally {
        if (generation == conversationGeneration) {
          mutable.update { it.copy(loadingOlder = false) }
        }
      }
    }
  }

  /**
   * The state updates immediately, but the stored draft is written only after 400 ms without
   * typing. The server id and conversation key are captured now, so a pending write goes to the
   * conversation it was typed in.
   */
  fun draft(text: String) {
    mutable.update { it.copy(draft = text) }
    draftJob?.cancel()
    val serverId = mutable.value.server?.id ?: return
    val draftKey = conversationKey
    // Debounce typing before the draft is stored.
    draftJob = viewModelScope.launch {
      delay(400)
      withContext(Dispatchers.IO) {
        persistDraft(serverId, draftKey, text)
      }
    }
  }

  private fun saveDraftNow() {
    // A pending draft save is cancelled so it cannot write an older draft after this one. The
    // state is captured before launching, so later edits are not saved here. Without a pending
    // save the stored draft is current, and a composer that was never loaded must not erase it.
    if (draftJob?.isActive != true) return
    draftJob?.cancel()
    val current = mutable.value
    val config = current.server ?: return
    val id = config.id
    val conversationKey = conversationKey
    viewModelScope.launch(Dispatchers.IO) {
      store.saveDraft(id, conversationKey, current.draft)
    }
  }

  /**
   * The stored draft is applied only if the server and conversation are unchanged and the user has
   * not typed in the meantime; a missing draft becomes "".
   */
  private fun loadDraft() {
    val config = mutable.value.server ?: return
    val id = config.id
    val draftKey = conversationKey
    viewModelScope.launch {
      val draft = withContext(Dispatchers.IO) { loadDraftText(id, draftKey) }
      if (mutable.value.server?.id != id || draftKey != conversationKey || mutable.value.draft.isNotEmpty()) return@launch
      mutable.update { it.copy(draft = draft.orEmpty()) }
    }
  }

  fun removeAttachment(id: String) {
    mutable.update { state -> state.copy(attachments = state.attachments.filterNot { it.id == id }) }
  }

  /**
   * base is the total size of files already staged; two staged 1,000-byte files give 2,000. The
   * generation makes files that finish reading after a conversation switch get dropped.
   */
  fun stageFiles(uris: List<Uri>) {
    val generation = conversationGeneration
    val base = mutable.value.attachments.sumOf { it.bytes.size.toLong() }
    // Files are read off the main thread against the byte budget left at call time.
    viewModelScope.launch { stageFiles(generation, base, uris) }
  }

  /**
   * Dictated text is sent without the staged attachments; otherwise the draft and the attachments
   * are sent. Nothing is sent while a send or a chat load is in progress, or while the agent is
   * waiting for an answer to a request.
   */
  fun submit(voiceText: String? = null, steer: Boolean = false) {
    val state = mutable.value
    val text = voiceText ?: state.draft
    val attachments = if (voiceText != null) emptyList() else state.attachments
    if ((text.isBlank() && state.attachments.isEmpty()) || state.sending || state.loadingChat) return
    if (state.demo) {
      mutable.update {
        it.copy(notice = "Connect your Hermes server to send messages. This is an interface preview.")
      }
      return
    }
    if (state.transcript.requests.isNotEmpty()) {
      mutable.update { it.copy(error = "Answer the agent's pending request before sending.") }
      return
    }
    val api = client ?: return
    val generation = conversationGeneration
    // sending is set before the job launches, so a second submit returns at the guard above.
    mutable.update { it.copy(sending = true, error = null) }
    submitJob = viewModelScope.launch {
      try {
        SubmitSendBlock(api, state, this@AppViewModel, generation, attachments, steer, text, voiceText != null, voiceText).run()
      } catch (error: Exception) {
        if (error is CancellationException) throw error
        // An error is shown, and sending cleared, only if the conversation is still the one the
        // message was sent from.
        if (conversationGeneration == generation) {
          mutable.update { it.copy(error = error.message, sending = false) }
        }
      } finally {
        if (submitJob?.isActive == true) submitJob = null
      }
    }
  }

  /**
   * Throwing a cancellation rather than an ordinary error means the callers' catch blocks rethrow
   * it, and no error appears for work that was superseded.
   */
  internal fun ensureActiveContext(api: HermesClient, generation: Int) {
    if (client !== api || generation != conversationGeneration) throw CancellationException("Conversation changed")
  }

  /**
   * Browser control ends at once; the request asking the host to stop goes through operation.
   */
  fun stop() { stopPhoneBrowser(); operation { api -> api.stop() } }

  /**
   * Needs a live, non-legacy, non-demo connection with server info. The trust revision and
   * configuration revision are captured, together with the server's fingerprint, and the IO task
   * checks all of them again under the lock before TrustedPhoneBrowserSaver writes.
   */
  fun allowPhoneBrowserForServer() {
    val state = mutable.value
    val config = state.server ?: return
    val info = state.info ?: return
    val api = client ?: return
    if (state.demo || api.isLegacy) return
    val serverId = config.id
    // merge stores 1 for a server with no entry, otherwise the value RevisionAdder produces from
    // the old value and 1; that result is the revision this request owns.
    val revision = trustRevisions.merge(serverId, 1, RevisionAdder)!!
    val ownerRevision = configurationRevision
    val identity = PhoneBrowserTrust.fingerprint(config)
    viewModelScope.launch {
      try {
        val trusted = withContext(Dispatchers.IO) {
          synchronized(configurationLock) {
            if (trustRevisions[serverId] != revision || ownerRevision != configurationRevision) return@withContext false
            val current = mutable.value
            current.server?.id == serverId && current.server?.let { PhoneBrowserTrust.fingerprint(it) } == identity &&
              current.info?.installId == info.installId &&
              TrustedPhoneBrowserSaver(this@AppViewModel, revision, config, ownerRevision, current, info).save()
          }
        }
        // Anything that changed while saving, such as a server switch or a later revoke, makes the
        // result silently ignored.
        if (!sameOwner(api, revision, config, ownerRevision, identity, info)) return@launch
        if (!trusted) throw IllegalStateException("This host has no verified identity yet. Reconnect before allowing browser control.")
        mutable.update { it.copy(phoneBrowserTrusted = true, notice = "Browser control is allowed for this server. Send a message to start; you can revoke permission here anytime.") }
      } catch (error: Exception) {
        if (sameOwner(api, revision, config, ownerRevision, identity, info)) mutable.update { it.copy(error = error.message) }
      }
    }
  }

  // True while the client, trust revision, configuration and server identity are still the ones the request started with.
  private fun sameOwner(api: HermesClient, revision: Int, config: ServerConfig, ownerRevision: Int, identity: String?, info: ServerInfo): Boolean =
    client === api && trustRevisions[config.id] == revision && ownerRevision == configurationRevision &&
      mutable.value.server?.id == config.id && mutable.value.server?.let { PhoneBrowserTrust.fingerprint(it) } == identity &&
      mutable.value.info?.installId == info.installId

  /**
   * The state is updated at once; the stored flag is cleared only if no newer allow or revoke has
   * bumped this server's revision by the time the IO task takes the lock.
   */
  fun revokePhoneBrowserForServer() {
    val config = mutable.value.server ?: return
    val serverId = config.id
    val revision = trustRevisions.merge(serverId, 1, RevisionAdder)!!
    stopPhoneBrowser()
    mutable.update { it.copy(phoneBrowserTrusted = false, notice = "Browser permission revoked for this server.") }
    viewModelScope.launch(Dispatchers.IO) {
      synchronized(configurationLock) {
        if (trustRevisions[serverId] == revision) store.setPhoneBrowserTrusted(config, config.installId, false)
      }
    }
  }

  /**
   * Checks, in order: the conversation is current, no controller is already active, the app is in
   * the foreground, accessibility access is connected, the server is trusted with a matching
   * install id, and a direct chat is open and loaded. Each failure throws IllegalStateException
   * with the message the user sees.
   */
  internal suspend fun armPhoneBrowser(api: HermesClient, generation: Int) {
    ensureActiveContext(api, generation)
    if (browserController?.state?.value?.active == true) {
      return
    }
    if (background) {
      error("Open SommoHermes to start phone browser control, then send again.")
    }
    if (!PhoneBrowserAccess.connected.value) {
      error(
        "Enable SommoHermes Assistant in Android accessibility settings, " +
          "or revoke this server's browser permission to use ordinary chat.",
      )
    }
    val preflight = mutable.value
    val installId = api.serverInfo?.installId
    // The install id reported by the live client must be non-blank and equal the one saved with
    // the server; a saved "x" against a reported "y" fails.
    if (
      !preflight.phoneBrowserTrusted ||
      preflight.server?.installId != installId ||
      installId.isNullOrBlank()
    ) {
      error("Reconnect to verify this server before using its browser permission.")
    }
    if (
      api.isLegacy ||
      preflight.session == null ||
      preflight.loadingChat
    ) {
      error("Open a direct Hermes chat first.")
    }
    // Only one phone-browser control may run at a time.
    if (browserController != null) {
      stopPhoneBrowser()
    }

    val controller = BrowserController(
      api = api,
      scope = viewModelScope,
      tools = PhoneBrowserAccess::execute,
    )
    browserController = controller
    // The service is told to call stopPhoneBrowser if it ends; if it cannot start, the controller
    // just created is torn down before the error.
    if (!PhoneBrowserSessionService.start(getApplication()) { stopPhoneBrowser() }) {
      stopPhoneBrowser()
      error(
        "Android could not start browser control. " +
          "Open the app and enable notifications, then send again.",
      )
    }

    // Tear the controller down again if it fails before it is running.
    try {
      controller.start()
      ensureActiveContext(api, generation)
      // A stopPhoneBrowser or a failed start during start leaves a different or inactive
      // controller, which is treated as a failure.
      if (browserController !== controller || !controller.state.value.active) {
        error("Browser control stopped before sending. Try again with the phone unlocked.")
      }
      mutable.update {
        it.copy(
          phoneBrowserActive = true,
          phoneBrowserBusy = false,
        )
      }
      // The watcher runs as a child of browserJob, so cancelling browserJob in stopPhoneBrowser
      // ends both. The field is cleared in finally only if it still points to this controller.
      browserJob = viewModelScope.launch {
        // The controller's state reaches the app state, and an inactive one ends control.
        launch { PhoneBrowserStateWatcher(controller, this@AppViewModel).run() }
        try {
          controller.run()
        } finally {
          if (browserController === controller) browserController = null
        }
      }
    } catch (cause: Throwable) {
      if (browserController === controller) stopPhoneBrowser()
      throw cause
    }
  }

  /**
   * Status priority is pending requests, then any error, then work in progress, then "Ready"; a
   * running transcript that also has an error shows "Needs attention". Requests are kept as
   * strings so the data class equality used by distinctUntilChanged compares their text.
   */
  internal fun browserOverlaySnapshot(value: AppState, inBackground: Boolean): BrowserOverlaySnapshot {
    val requests = value.transcript.requests.map { it.toString() }
    val status = when {
      requests.isNotEmpty() -> "Waiting for your answer"
      value.error != null || value.transcript.error != null -> "Needs attention"
      value.phoneBrowserBusy || value.transcript.running || value.sending -> "Hermes is working"
      else -> "Ready"
    }
    return BrowserOverlaySnapshot(
      visible = value.phoneBrowserActive && inBackground,
      context = value.contextId,
      server = value.server?.id,
      profile = value.profile,
      session = value.session?.id,
      status = status,
      reply = if (value.transcript.running) "" else value.transcript.finalReply.ifBlank {
        value.transcript.messages.lastOrNull { it.role == "assistant" }?.text.orEmpty()
      }.take(4_000),
      requests = requests,
      error = value.error ?: value.transcript.error,
      busy = value.phoneBrowserBusy || value.transcript.running || value.sending,
    )
  }

  /**
   * Every overlay callback first checks stillCurrent, so a button pressed on an overlay drawn for
   * an earlier client, chat or controller does nothing.
   */
  internal fun publishBrowserOverlay(snapshot: BrowserOverlaySnapshot) {
    if (!snapshot.visible) {
      PhoneBrowserOverlay.hide()
      return
    }
    val published = client ?: return
    PhoneBrowserOverlay.update(
      state = PhoneBrowserOverlayState(
        visible = true,
        status = snapshot.status,
        reply = snapshot.reply,
        requests = snapshot.requests.map { JSONObject(it) },
        error = snapshot.error,
        busy = snapshot.busy,
      ),
      onAnswer = { request, choice, question, questionId, secret ->
        if (
          stillCurrent(published, snapshot) &&
          mutable.value.transcript.requests.any { it.optString("id") == request.optString("id") }
        ) {
          // The answer is sent only if a request with the same id is still pending, so a second
          // tap on an answered request is ignored.
          answer(request, choice, question, questionId, secret)
        }
      },
      onOpen = { openCurrentChat(published, snapshot) },
      onStop = {
        if (stillCurrent(published, snapshot)) {
          // While the agent runs, stop also ends browser control; otherwise only browser control
          // ends.
          if (mutable.value.transcript.running) stop() else stopPhoneBrowser()
        }
      },
      onMessage = { instruction ->
        val latest = mutable.value
        if (
          stillCurrent(published, snapshot) &&
          instruction.isNotBlank() &&
          !latest.sending &&
          !latest.loadingChat &&
          latest.transcript.requests.isEmpty()
        ) {
          // Returns true only when the instruction was handed to submit; a busy chat or a pending
          // request returns false.
          submit(instruction)
          true
        } else {
          false
        }
      },
      onReview = { instruction ->
        if (stillCurrent(published, snapshot)) {
          // Appends the instruction on a new line: draft "a" with instruction "b" gives "a\nb",
          // and a blank draft gives "b".
          draft(listOf(mutable.value.draft, instruction).filter { it.isNotBlank() }.joinToString("\n"))
          openCurrentChat(published, snapshot)
        }
      },
    )
  }

  /**
   * True only for the client and controller the overlay was published with, and for the same
   * context, server, profile and session, with browser control still marked active.
   */
  private fun stillCurrent(published: HermesClient, snapshot: BrowserOverlaySnapshot): Boolean {
    if (client !== published || browserController?.state?.value?.active != true) return false
    val latest = mutable.value
    return latest.contextId == snapshot.context &&
      latest.server?.id == snapshot.server &&
      latest.profile == snapshot.profile &&
      latest.session?.id == snapshot.session &&
      latest.phoneBrowserActive
  }

  /**
   * The app is started from the application context, which requires FLAG_ACTIVITY_NEW_TASK;
   * REORDER_TO_FRONT brings an existing activity forward. Without a launch intent nothing happens.
   */
  private fun openCurrentChat(published: HermesClient, snapshot: BrowserOverlaySnapshot) {
    if (!stillCurrent(published, snapshot)) return
    val intent = getApplication<Application>().packageManager
      .getLaunchIntentForPackage(getApplication<Application>().packageName)
    if (intent != null) {
      getApplication<Application>().startActivity(
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
      )
    }
  }

  /**
   * Can be called when no control is running; the reset and service stop still run. The field is
   * cleared first, so the run loop's finally and stillCurrent already see no controller.
   */
  fun stopPhoneBrowser() {
    val controller = browserController
    browserController = null
    PhoneBrowserOverlay.reset()
    browserJob?.cancel()
    browserJob = null
    controller?.close()
    PhoneBrowserAccess.reset()
    PhoneBrowserSessionService.stop(getApplication())
    mutable.update {
      it.copy(
        phoneBrowserActive = false,
        phoneBrowserBusy = false,
      )
    }
    // Drop the idle connection once browser control ends while the app is in the background.
    if (controller != null && background && !AgentRunService.isActive) {
      client?.suspendConnection()
    }
  }

  /**
   * Does nothing without an open session; forkAndOpen receives the session as it was at the time
   * of the call.
   */
  fun forkSession() {
    val session = mutable.value.session ?: return
    operation { api ->
      forkAndOpen(api, session)
    }
  }

  /**
   * Without an open session the choice is kept as pendingModel. Otherwise the host is asked to
   * change it, and the session's model in the state is updated only if the client and conversation
   * are unchanged.
   */
  fun changeModel(model: String, provider: String) {
    if (mutable.value.session == null) {
      mutable.update {
        it.copy(
          pendingModel = model to provider,
        )
      }
      return
    }
    val generation = conversationGeneration
    operation { api ->
      ensureActiveContext(api = api, generation = generation)
      applyModel(api, model, provider)
      // Apply the model only to the generation it was selected for.
      if (client !== api || generation != conversationGeneration) return@operation
      mutable.update { value ->
        value.copy(session = value.session?.copy(model = model))
      }
    }
  }

  /**
   * Example: model "m1" with provider "p1" passes, while "m 1" or "a--b" is refused. The
   * non-legacy path sends "m1 --provider p1 --session" with confirm_expensive_model false. It
   * succeeds only when the reply echoes key model and scope session, has a value, states
   * confirm_required as false and is not deferred; each other case throws with a message.
   */
  internal suspend fun applyModel(
    api: HermesClient,
    model: String,
    provider: String
  ) {
    // Both ids end up in one command value below, so blanks, whitespace and "--" are refused.
    if (!listOf(model, provider).all { id -> id.isNotBlank() && id.none { it.isWhitespace() } && !id.contains("--") }) {
      throw IllegalArgumentException("This model identifier is not supported by the host.")
    }
    if (api.isLegacy) {
      api.request(
        method = "POST",
        path = "/api/session/update",
        body = JSONObject()
          .put("model", model)
          .put("model_provider", provider)
          .put("session_id", mutable.value.session?.id)
      )
      return
    }
    val value = "$model --provider $provider --session"
    val response = api.call(
      "config.set",
      JSONObject()
        .put("session_id", api.currentRuntimeId)
        .put("profile", mutable.value.profile)
        .put("scope", "session")
        .put("key", "model")
        .put("value", value)
        .put("confirm_expensive_model", false)
    )
    if (response.optString("key") != "model" ||
      response.optString("scope") != "session" ||
      !response.has("value")
    ) {
      throw IllegalArgumentException("The host did not confirm this model change. Reconnect to read its current model.")
    }
    if (!response.has("confirm_required")) {
      throw IllegalArgumentException("The host did not confirm whether this model change was applied.")
    }
    if (Wire.bool(response, "confirm_required")) {
      val warning = Wire.text(response, "confirm_message", "warning")
      throw IllegalArgumentException(warning.ifBlank { "This model needs confirmation on the host before it can be selected." })
    }
    if (Wire.bool(response, "deferred")) {
      throw IllegalArgumentException("The host queued this model change and will apply it after the current turn.")
    }
  }

  /**
   * In the demo or on a legacy client this just starts a new chat. Otherwise it looks up sessions
   * titled "Bot Chat", hidden ones included, and opens only when exactly one matches and an id can
   * be read from resolved_id or id.
   */
  fun openBot(profile: String) {
    if (mutable.value.demo) {
      newChat(profile)
      return
    }
    operation { api ->
      if (api.isLegacy) {
        newChat(profile)
        return@operation
      }
      val result = api.call(
        "session.list",
        JSONObject()
          .put("profile", profile)
          .put("title", "Bot Chat")
          .put("include_hidden", true)
      )
      val matches = Wire.objects(result.optJSONArray("sessions"))
      if (matches.size != 1) throw IllegalArgumentException("This bot needs a canonical Bot Chat. Open Manage bots to create or repair it.")
      val item = matches.single()
      val id = Wire.text(item, "resolved_id", "id")
      if (id.isBlank()) throw IllegalArgumentException("The host did not identify the bot's conversation.")
      if (client === api) openSession(
        Session(
          id = id,
          profile = profile,
          title = "Bot Chat"
        )
      )
    }
  }

  /**
   * The request id comes from params.request_id and falls back to the top-level id when that is
   * blank.
   */
  fun answer(
    request: JSONObject,
    choice: String,
    question: Boolean = false,
    questionId: String? = null,
    secret: Boolean = false
  ) {
    val generation = conversationGeneration
    val params = request.optJSONObject("params") ?: JSONObject()
    val requestId = Wire.text(params, "request_id").ifBlank { request.optString("id") }
    operation(AnswerRequestHandler(question, secret, request, choice, questionId, requestId, this, generation))
  }

  fun updateSession(
    session: Session,
    field: String,
    value: Any
  ) = operation { api -> updateSessionAndRefresh(api, session, field, value) }

  fun deleteSession(session: Session) = operation { api -> removeSession(api, session) }

  /** Reloads the session list and projects, and the open chat's details (title, pin, model, project) from the host. */
  fun reloadWorkspace() {
    refresh()
    val open = mutable.value.session ?: return
    operation { api ->
      val details = api.sessionDetails(open)
      // The details replace the session only if that same session is still open, so a chat opened
      // in the meantime is not overwritten.
      if (client === api) mutable.update { if (it.session?.id == open.id) it.copy(session = details) else it }
    }
  }

  /**
   * In the demo a notice is shown instead; without a client nothing happens. The context is
   * checked only once, before the block starts, so blocks that write state after suspending check
   * it again themselves. Errors are shown only while the same client is current.
   */
  private fun operation(block: suspend (HermesClient) -> Unit) {
    if (mutable.value.demo) { mutable.update { it.copy(notice = "Connect a server to use this action.") }; return }
    val api = client ?: return
    val generation = conversationGeneration
    viewModelScope.launch {
      try {
        ensureActiveContext(api, generation)
        block(api)
      } catch (cause: CancellationException) {
        throw cause
      } catch (cause: Exception) {
        if (client === api) mutable.update { it.copy(error = cause.message) }
      }
    }
  }

  /**
   * Replayed events are skipped. Snapshots and ordinary run events are applied only while a
   * session is open and the state's profile matches the client's current session; run events also
   * need a runtime id and a finished chat load.
   */
  internal fun receive(event: JSONObject, api: HermesClient) {
    if (Wire.bool(event, "_replay")) return
    when (event.optString("type")) {
      "session.snapshot" -> {
        val payload = event.optJSONObject("payload") ?: JSONObject()
        if (mutable.value.session != null && mutable.value.profile == api.currentSession?.profile) {
          // Older pages come first and distinctBy keeps the first copy of each id, so a message in
          // both lists keeps its older-page copy. Without a history array the reducer's current
          // messages are used.
          val messages = payload.optJSONArray("_history")?.let { history -> (olderMessages + parseMessages(history)).distinctBy { it.id } } ?: reducer.state.messages
          val before = reducer.state.completionSerial
          reducer.hydrate(messages, payload, api.currentRuntimeId)
          mutable.update {
            it.copy(
              session = api.currentSession ?: it.session,
              transcript = reducer.state,
              loadingChat = false,
              queuedText = reducer.queuedText
            )
          }
          // A snapshot that advances the completion serial ends monitoring.
          if (reducer.state.completionSerial > before) completeMonitoring(api)
        }
      }
      "history.reload" -> reloadHistory(api)
      "connection.state" -> {
        val payload = event.optJSONObject("payload") ?: JSONObject()
        mutable.update {
          it.copy(
            connection = payload.optString("state"),
            error = payload.optString("message").ifBlank { it.error }
          )
        }
      }
      "sessions.changed", "profiles.changed" -> if (mutable.value.destination == Destination.HOME) refresh()
      else -> {
        if (!mutable.value.loadingChat && mutable.value.session != null &&
          api.currentRuntimeId != null && mutable.value.profile == api.currentSession?.profile
        ) {
          val before = reducer.state.completionSerial
          val next = reducer.accept(event, api.currentRuntimeId)
          mutable.update {
            it.copy(
              session = api.currentSession ?: it.session,
              transcript = next,
              queuedText = reducer.queuedText
            )
          }
          // When a run completes, the transcript is cached before monitoring ends, so the offline
          // copy contains the final reply.
          if (next.completionSerial > before) {
            persistTranscript()
            completeMonitoring(api)
          }
        }
      }
    }
  }

  /**
   * Keeps the first session id it was called with as the key until monitoring pauses or completes.
   * If the service is already running it is updated; otherwise it is started, and its stop handler
   * acts only while the same client and conversation are current.
   */
  internal fun monitor(api: HermesClient, session: Session, generation: Int) {
    val id = monitoredSessionKey ?: session.id.also { monitoredSessionKey = it }
    val app = getApplication<Application>()
    val title = session.title.ifBlank { "Hermes" }
    if (AgentRunService.isActive) {
      AgentRunService.update(app, id, title, "Agent running", api.server.id, session.profile)
      return
    }
    AgentRunService.start(app, id, title, "Agent running", api.server.id, session.profile)
    AgentRunService.bindStopHandler { if (client === api && generation == conversationGeneration) stop() }
  }

  /**
   * Every field takes part in equality, and that equality decides whether the overlay is
   * republished.
   */
  internal data class BrowserOverlaySnapshot(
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

  /**
   * The service and widget are touched only while the service is active; the key is cleared in
   * every case.
   */
  private fun pauseMonitoring() {
    if (AgentRunService.isActive) {
      AgentRunService.stop(getApplication(), false)
      RecentSessionWidget.pause(getApplication())
    }
    monitoredSessionKey = null
  }

  /**
   * While the reducer holds queued text, monitoring stays on and nothing is shown. Otherwise a
   * notification reports success or failure, the service stops, and in the background without
   * browser control the connection is suspended.
   */
  private fun completeMonitoring(api: HermesClient) {
    val pendingDraft = reducer.queuedText.isNotBlank()
    if (pendingDraft) return
    val session = mutable.value.session
    if (session != null) {
      notifications.show(
        sessionId = monitoredSessionKey ?: session.id,
        title = session.title.ifBlank { "Hermes" },
        detail = if (reducer.state.error == null) "Run complete" else "Run failed. Open the session to review.",
        running = false,
        serverId = api.server.id,
        profile = session.profile,
      )
    }
    monitoredSessionKey = null
    AgentRunService.stop(getApplication())
    if (background && browserController == null) {
      api.suspendConnection()
    }
  }

  /**
   * Skipped while a run is in progress or another reload is running; the flag is set before
   * launching so a second event right after is also skipped.
   */
  private fun reloadHistory(api: HermesClient) {
    if (replacingHistory || mutable.value.transcript.running) return
    val reference = mutable.value.session ?: return
    val generation = conversationGeneration
    replacingHistory = true
    viewModelScope.launch {
      reloadHistory(api, reference, generation)
    }
  }

  /**
   * Records the last profile and at most the first 200 sessions under "sessions:<profile>"; a list
   * of 350 stores 200.
   */
  private fun cacheSessions(serverId: String, profile: String, sessions: List<Session>) {
    viewModelScope.launch(Dispatchers.IO) {
      store.putCache(serverId, "lastProfile", profile)
      store.putCache(serverId, "sessions:$profile", JSONArray().apply { sessions.take(200).forEach { put(it.json()) } }.toString())
    }
  }

  /**
   * The state is read on the calling thread, so the cache holds the transcript as it was at the
   * call; only the last 500 messages are kept, under "messages:<profile>:<id>".
   */
  internal fun persistTranscript() {
    val snapshot = mutable.value
    val chatTarget = snapshot.session ?: return
    val serverId = snapshot.server?.id ?: return
    val messages = snapshot.transcript.messages.takeLast(500)
    val json = JSONArray().apply { messages.forEach { put(it.json()) } }.toString()
    viewModelScope.launch(Dispatchers.IO) { store.putCache(serverId, "messages:${chatTarget.profile}:${chatTarget.id}", json) }
  }

  /**
   * Without a server, or while loading, the content is kept for connect to handle and the user is
   * told to connect. Otherwise text joins the draft after a blank line, draft "x" with text "y"
   * giving "x\n\ny", and files are staged.
   */
  fun acceptShared(content: SharedContent) {
    if (mutable.value.server == null || mutable.value.loading) {
      pendingShared = content
      mutable.update { it.copy(error = "Connect your server to review the shared content before sending.") }
    } else {
      if (mutable.value.destination != Destination.CHAT) newChat()
      if (content.text.isNotBlank()) draft(listOf(mutable.value.draft, content.text).filter { it.isNotBlank() }.joinToString("\n\n"))
      if (content.uris.isNotEmpty()) { stageFiles(content.uris); return }
    }
  }

  /**
   * A link naming a server that is no longer saved only shows a notice. A link for another saved
   * server switches to it and is opened by connect; otherwise it waits while loading or opens at
   * once.
   */
  fun acceptLink(link: SessionLink) {
    link.serverId?.let { id -> if (mutable.value.servers.none { it.id == id }) { mutable.update { it.copy(notice = "This link belongs to a server that is no longer configured.") }; return } }
    val target = link.serverId?.let { id -> mutable.value.servers.firstOrNull { it.id == id } }
    if (target != null && target.id != mutable.value.server?.id) { pendingLink = link; selectServer(target); return }
    if (mutable.value.loading) pendingLink = link else openLinked(link)
  }

  private fun openLinked(link: SessionLink) {
    // A blank id starts a new chat in the link's profile; otherwise the session is opened with
    // only its id and profile, and its details are loaded after.
    if (link.id.isBlank()) newChat(link.profile) else openSession(Session(link.id, link.profile))
    if (link.voice) requestVoice()
  }

  /**
   * Prefers the chat already open, then the first listed session, then a new chat.
   */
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
  fun reportVoiceError(message: String) = mutable.update { it.copy(error = message) }

  // Dictation that ends after the chat changed is dropped rather than put in another chat's draft.
  fun appendDictatedText(contextId: String, text: String) {
    val current = mutable.value.takeIf { it.contextId == contextId }?.draft ?: return
    draft(if (current.isBlank()) text else "${current.trimEnd()} $text")
  }

  /**
   * Each call takes a new revision, and its IO task writes only if no later call has been made by
   * the time it holds the lock, so the stored list always comes from the newest call that writes.
   */
  internal fun persistConfiguration(servers: List<ServerConfig>, activeId: String?, removedId: String? = null) {
    configurationRevision++
    val revision = configurationRevision
    viewModelScope.launch(Dispatchers.IO) {
      synchronized(configurationLock) {
        if (revision == configurationRevision) {
          if (removedId != null) store.removeServer(removedId)
          store.saveServers(servers, activeId)
        }
      }
    }
  }

  /**
   * Pending draft and transcript are flushed before the app may be stopped. The connection is
   * suspended unless a monitored run or browser control still needs it.
   */
  fun onBackground() {
    background = true
    backgroundState.value = true
    saveDraftNow()
    persistTranscript()
    if (!AgentRunService.isActive && browserController == null) client?.suspendConnection()
  }
  /**
   * The overlay flag is cleared on every call, but reconnecting happens only after a real
   * background period and only for a live, non-demo client without browser control.
   */
  fun onForeground() {
    backgroundState.value = false
    if (!background) return
    background = false
    if (client != null && !mutable.value.demo && browserController == null) reconnect()
  }
  /**
   * Browser control and monitoring are stopped before the client is closed, so neither outlives
   * the view model.
   */
  override fun onCleared() {
    stopPhoneBrowser()
    pauseMonitoring()
    client?.close()
    super.onCleared()
  }
}
