package com.obletec.hermex

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obletec.hermex.data.ChatMessage
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.ProjectFolder
import com.obletec.hermex.data.Session
import com.obletec.hermex.data.Wire
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val mutable = MutableStateFlow(AppState())

    private var client: HermesClient? = null
    /** Incremented whenever the shown conversation is replaced; coroutines capture it
     * so that results arriving late are dropped. */
    internal var conversationGeneration = 0
    private var submitJob: Job? = null
    private var chatJob: Job? = null
    private var searchJob: Job? = null
    private var libraryJob: Job? = null
    internal var projectJob: Job? = null
    private var draftJob: Job? = null
    internal var reducer = TranscriptReducer()
    internal var olderMessages: List<ChatMessage> = emptyList()

    fun selectProfile(profile: String) {
        stopPhoneBrowser()
        pauseMonitoring()
        // Bumped before the jobs are cancelled and the state is reset, so any coroutine still
        // holding the old value drops its results.
        conversationGeneration++
        chatJob?.cancel(); submitJob?.cancel(); searchJob?.cancel(); libraryJob?.cancel(); projectJob?.cancel()
        client?.detachSession()
        // Called while the composer and session still hold the conversation being left. The update
        // below clears them.
        saveDraftNow()
        reducer = TranscriptReducer()
        olderMessages = emptyList()
        mutable.update {
            it.copy(
                profile = profile,
                sessions = emptyList(),
                library = ChatLibrary(loading = !it.demo),
                selectedProject = null,
                session = null,
                transcript = TranscriptState(),
                composer = "",
                attachments = emptyList(),
                loading = false,
                running = false,
                batchWorkspaceId = UUID.randomUUID().toString(),
                batchWorkspaceApplied = "",
                currentBranch = "",
                attachmentsUploading = false,
                messageOffset = 0,
                appendUndoAvailable = false,
                hasOlderMessages = false,
                olderMessageCount = 0,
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
                        loadCachedSessions(api, profile)
                    }
                    // Checked after each suspending call, because the client or conversation may
                    // have changed during the wait.
                    ensureActiveContext(api, generation)
                    // Cached sessions are shown before the profile switch on the server completes.
                    // A null result means nothing was cached.
                    if (cachedSessions != null) {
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
                    // An error is shown only if the client and conversation have not changed since
                    // the load began.
                    if (getClient() === api && generation == conversationGeneration) {
                        mutable.update {
                            it.copy(
                                library = it.library.copy(loading = false, error = error.message),
                                refreshing = false,
                                error = error.message
                            )
                        }
                    }
                }
            }
        }
    }

    fun archived(value: Boolean) {
        // Cancelled because the project sessions it would fill are cleared here.
        projectJob?.cancel()
        mutable.update {
            it.copy(
                archived = value,
                library = it.library.copy(
                    selectedId = if (value) null else it.library.selectedId,
                    projectSessions = null,
                    projectLoading = false
                )
            )
        }
        refresh()
    }

    fun newChat(profile: String = mutable.value.profile, project: ProjectFolder? = null) {
        stopPhoneBrowser()
        // The check runs before any reset, so the current conversation is left as it was when the
        // project has no folder.
        if (project != null && !mutable.value.demo &&
            !(client?.isLegacy() ?: false) && project.path.isBlank()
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
                selectedProject = project,
                session = null,
                transcript = TranscriptState(),
                composer = "",
                attachments = emptyList(),
                editingMessageId = null,
                loading = false,
                running = false,
                error = null,
                batchWorkspaceId = UUID.randomUUID().toString(),
                batchWorkspaceApplied = "",
                hasOlderMessages = false,
                loadingOlder = false
            )
        }
        loadDraft()
    }

    fun openSession(session: Session) {
        stopPhoneBrowser()
        pauseMonitoring()
        conversationGeneration++
        submitJob?.cancel()
        client?.detachSession()
        // Captured after the increment, so this load's own results are accepted and any later
        // switch makes them stale.
        val generation = conversationGeneration
        saveDraftNow()
        chatJob?.cancel(); reducer = TranscriptReducer(); olderMessages = emptyList()
        mutable.update {
            it.copy(
                destination = Destination.CHAT,
                profile = session.profile,
                library = if (it.profile == session.profile) it.library else ChatLibrary(),
                selectedProject = null,
                composer = "",
                session = session,
                transcript = TranscriptState(),
                attachments = emptyList(),
                editingMessageId = null,
                loading = true,
                running = false,
                error = null,
                batchWorkspaceId = UUID.randomUUID().toString(),
                batchWorkspaceApplied = "",
                hasOlderMessages = false,
                loadingOlder = false
            )
        }
        loadDraft()
        if (mutable.value.demo) {
            reducer.reset(Demo.messages())
            mutable.update { it.copy(transcript = reducer.state, loading = false) }
        } else {
            // Without a client, the state is already reset and nothing is loaded.
            val api = client ?: return
            chatJob = viewModelScope.launch {
                try {
                    val page = api.sessionPage(session.id)
                    ensureActiveContext(api, generation)
                    // Messages before missingBefore are held back and only the rest are shown.
                    // With 50 messages and missingBefore 20, the first 20 go to olderMessages and
                    // the last 30 go to the reducer.
                    olderMessages = page.messages.take(page.missingBefore)
                    reducer.reset(page.messages.drop(page.missingBefore))
                    mutable.update { it.copy(transcript = reducer.state, loading = false) }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    if (getClient() === api && generation == conversationGeneration) mutable.update {
                        it.copy(error = error.message, loading = false)
                    }
                }
            }
        }
    }

    fun loadOlderMessages() {
        val oldState = mutable.value
        val sess = oldState.session
        // Also skips the call while a load is already running, so only one older-page request is
        // in flight.
        if (sess == null || !oldState.hasOlderMessages || oldState.loadingOlder) return
        val api = client ?: return
        val generation = conversationGeneration
        mutable.update { it.copy(loadingOlder = true) }
        viewModelScope.launch {
            try {
                val page = api.sessionPage(sess.id)
                ensureActiveContext(api, generation)
                val missing = page.missingBefore
                // When nothing is missing, the transcript is left unchanged.
                if (missing > 0) {
                    reducer.insertBefore(page.messages.take(missing))
                    mutable.update { it.copy(transcript = reducer.state) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (getClient() !== api || generation != conversationGeneration) return@launch
                mutable.update {
                    it.copy(error = error.message)
                }
            } finally {
                // Cleared only for the current conversation. A switch resets loadingOlder itself,
                // and this late reset must not touch the new state.
                if (generation == conversationGeneration) {
                    mutable.update { it.copy(loadingOlder = false) }
                }
            }
        }
    }

    fun draft(text: String) {
        mutable.update { it.copy(composer = text) }
        // Each keystroke cancels the pending save, so only text left idle is written.
        draftJob?.cancel()
        // Without a server, the composer still updates but no draft is saved.
        val profile = mutable.value.server?.id ?: return
        // The key is taken now, so the text is stored under the conversation it was typed in, even
        // if the conversation changes during the delay.
        val draftKey = getConversationKey()
        // Debounce typing before the draft is stored.
        draftJob = viewModelScope.launch {
            delay(400)
            withContext(Dispatchers.IO) {
                saveDraftFor(profile, draftKey, text)
            }
        }
    }

}
