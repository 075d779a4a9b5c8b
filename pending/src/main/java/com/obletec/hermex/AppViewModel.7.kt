package com.obletec.hermex

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.PhoneBrowserTrust
import com.obletec.hermex.data.SecureStore
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerInfo
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SecureStore(application)
    private val mutable = MutableStateFlow(AppState())
    private var client: HermesClient? = null
    /**
     * Compared after async work to detect that the conversation changed meanwhile.
     */
    private var conversationGeneration = 0
    private var draftJob: Job? = null
    private var submitJob: Job? = null
    /**
     * Per server id counter. Each allow or revoke increments it, and only the latest one may
     * write.
     */
    private val trustRevisions = ConcurrentHashMap<String, Int>()
    @Volatile private var configurationRevision = 0
    private val configurationLock = Any()

    private fun saveDraftNow() {
        // A pending draft save is cancelled so it cannot write an older draft after this one. The
        // state is captured before launching, so later edits are not saved here.
        draftJob?.cancel()
        val current = mutable.value
        val config = current.server ?: return
        val id = config.id ?: return
        val conversationKey = getConversationKey()
        viewModelScope.launch(Dispatchers.IO) {
            store.saveDraft(id, conversationKey, current.draft)
        }
    }

    private fun loadDraft() {
        val config = mutable.value.server ?: return
        val id = config.id ?: return
        val conversationKey = getConversationKey()
        viewModelScope.launch {
            val draft = withContext(Dispatchers.IO) { store.loadDraft(id, conversationKey) }
            // The loaded draft is dropped if the server or conversation changed while it loaded,
            // or if the user has already typed something.
            if (mutable.value.server?.id != id || getConversationKey() != conversationKey || mutable.value.draft.isNotEmpty()) return@launch
            mutable.update { it.copy(draft = draft) }
        }
    }

    fun removeAttachment(id: String) {
        mutable.update { state -> state.copy(attachments = state.attachments.filterNot { it.id == id }) }
    }

    fun stageFiles(uris: List<Uri>) { val generation = conversationGeneration
        val base = mutable.value.attachments.sumOf { it.bytes.size.toLong() }
        // Files are read off the main thread against the byte budget left at call time. Each
        // result is then added through a compareAndSet loop, so the count and total limits are
        // checked again against the latest state. Files staged for a conversation that has since
        // changed are deleted instead of attached.
        viewModelScope.launch { try { val stored = withContext(Dispatchers.IO) { val result = ArrayList<Attachment>(uris.size); val remaining = (MaxAttachmentBytes - base).coerceAtLeast(0L); var stagedBytes = 0L; for (uri in uris) { val remainingTotal = remaining - stagedBytes; if (remainingTotal <= 0L) throw IllegalArgumentException("Total attachments exceed the ${formatBytes(MaxAttachmentBytes)} limit."); val staged = AttachmentStaging.fromUri(getApplication(), uri, remainingTotal); result.add(staged); stagedBytes += staged.bytes.size } ; result }; if (generation != conversationGeneration) { stored.forEach { it.path?.let(AttachmentStaging::delete) }; return@launch }; stored.forEach { attachment -> var current = mutable.value; while (true) { if (generation != conversationGeneration) { attachment.path?.let(AttachmentStaging::delete); return@forEach }; val total = current.attachments.sumOf { it.bytes.size.toLong() } + attachment.bytes.size.toLong(); val updated = when { current.attachments.size >= MaxAttachments -> { current.copy(error = "Attach up to $MaxAttachments files per message."); break }; total > MaxAttachmentBytes -> { current.copy(error = "Total attachments must be at most ${formatBytes(MaxAttachmentBytes)}."); break }; else -> current.copy(attachments = current.attachments + attachment, error = null) }; if (mutable.compareAndSet(current, updated)) break; current = mutable.value } } } catch (error: SecurityException) { mutable.update { if (it.demo) it.copy(error = "Attached files are not available in demo mode.") else it.copy(error = "Hermex could not access one of the selected files. ${error.message.orEmpty()}") } } catch (error: Exception) { mutable.update { it.copy(error = error.message ?: error.javaClass.simpleName) } } } }

    fun submit(voiceText: String? = null, steer: Boolean = false) {
        val state = mutable.value
        val text = voiceText ?: state.draft
        val attachments = if (voiceText != null) emptyList() else state.attachments
        if ((text.isBlank() && state.attachments.isEmpty()) || state.sending || state.loadingChat) return
        if (state.demo) {
            mutable.update {
                it.copy(message = "Connect your Hermes server to send messages. This is an interface preview.")
            }
            return
        }
        if (state.transcript.requests.isNotEmpty()) {
            mutable.update { it.copy(error = "Answer the agent's pending request before sending.") }
            return
        }
        val api = client ?: return
        val generation = conversationGeneration
        mutable.update { it.copy(sending = true, error = null) }
        submitJob = viewModelScope.launch { try {
            // Every suspension point is followed by a context check, so a reply for an old client
            // or conversation never updates the current one.
            ensureActiveContext(api, generation)
            val contextState = mutable.value
            val sessionId = api.createSession(
                contextState.model.trim(),
                contextState.reasoningEffort.trim(),
                contextState.chatSettings.runtimeSelection(contextState.info),
            )
            ensureActiveContext(api, generation)
            mutable.update {
                it.copy(session = it.session?.copy(id = sessionId, runtimeSessionId = sessionId))
            }
            ensureActiveContext(api, generation)
            api.startMessage(sessionId, text, attachments, steer)
            ensureActiveContext(api, generation)
            // Staged files are deleted only after the server accepted the message. On failure they
            // stay attached for a retry.
            AttachmentStaging.delete(attachments)
            // A voice submit sends no attachments and keeps the typed draft and attachments.
            mutable.update {
                it.copy(
                    draft = if (voiceText == null) "" else it.draft,
                    attachments = if (voiceText == null) emptyList() else it.attachments,
                )
            }
            saveDraftNow()
            attachStream(api, sessionId, StreamTarget.Active, generation)
        } catch (error: Exception) {
            // The stale-context exception thrown by ensureActiveContext lands here and is
            // rethrown, so it cancels the job instead of showing as an error.
            if (error is CancellationException) throw error
            if (conversationGeneration == generation) {
                mutable.update { it.copy(error = error.message, sending = false) }
            }
        } finally { if (submitJob?.isActive == true) submitJob = null } }
    }

    /**
     * Throws when the client was replaced or the conversation generation moved on since the
     * request started.
     */
    private fun ensureActiveContext(api: HermesClient, generation: Int) {
        if (client !== api || generation != conversationGeneration) throw CancellationException("Conversation changed")
    }

    fun stop() { stopPhoneBrowser(); operation { api -> api.stop() } }

    /**
     * Bumping the per-server trust revision makes any earlier allow or revoke still in flight see
     * a mismatch and drop its result. The store write runs under configurationLock and only if the
     * revision, configuration, server fingerprint and install id still match the ones captured
     * here.
     */
    fun allowPhoneBrowserForServer() { val state = mutable.value; val config = state.server ?: return; val info = state.info ?: return; val api = client ?: return; if (state.demo || api.isLegacy) return; val account = config.id; val revision = trustRevisions.merge(account, 1) { current, increment -> current + increment }!!; val ownerRevision = configurationRevision; val identity = PhoneBrowserTrust.fingerprint(config); viewModelScope.launch { try { val trusted = withContext(Dispatchers.IO) { synchronized(configurationLock) { if (trustRevisions[account] != revision || ownerRevision != configurationRevision) return@withContext false; val current = mutable.value; current.server?.id == account && current.server?.let { PhoneBrowserTrust.fingerprint(it) } == identity && current.info?.installId == info.installId && store.setPhoneBrowserTrusted(config, info.installId, true) } }; if (!sameOwner(api, revision, config, ownerRevision, identity, info)) return@launch; if (!trusted) throw IllegalStateException("This host has no verified identity yet. Reconnect before allowing browser control."); mutable.update { it.copy(phoneBrowserTrusted = true, message = "Browser control is allowed for this server. Send a message to start; you can revoke permission here anytime.") } } catch (error: Exception) { if (sameOwner(api, revision, config, ownerRevision, identity, info)) mutable.update { it.copy(error = error.message) } } } }

    // True while the client, trust revision, configuration and server identity are still the ones the request started with.
    private fun sameOwner(api: HermesClient, revision: Int, config: ServerConfig, ownerRevision: Int, identity: String, info: ServerInfo): Boolean = client === api && trustRevisions[config.id] == revision && ownerRevision == configurationRevision && mutable.value.server?.id == config.id && mutable.value.server?.let { PhoneBrowserTrust.fingerprint(it) } == identity && mutable.value.info?.installId == info.installId

    fun revokePhoneBrowserForServer() { val config = mutable.value.server ?: return; val account = config.id; val revision = trustRevisions.merge(account, 1) { current, increment -> current + increment }!!; stopPhoneBrowser(); mutable.update { it.copy(
phoneBrowserTrusted = false, message = "Browser permission revoked for this server.") }
        // The stored flag is cleared only if no newer allow or revoke has bumped this server's
        // revision since. The UI flag is already false before this write runs.
        viewModelScope.launch(Dispatchers.IO) { synchronized(configurationLock) { if (trustRevisions[account] == revision) store.setPhoneBrowserTrusted(config, config.installId, false) } } }

}
