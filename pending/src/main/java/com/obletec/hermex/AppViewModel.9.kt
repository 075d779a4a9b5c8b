package com.obletec.hermex

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obletec.hermex.data.ChatMessage
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.Session
import com.obletec.hermex.data.Wire
import com.obletec.hermex.system.AgentRunService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    var client: HermesClient? = null
        private set
    private var conversationGeneration = 0
    private var monitoredSessionKey: String? = null
    private val mutable = MutableStateFlow(AppState())

    val state: StateFlow<AppState> = mutable.asStateFlow()
    private var olderMessages: List<ChatMessage> = emptyList()
    private var reducer = TranscriptReducer()

    private suspend fun applyModel(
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
        // The host must echo the key, the scope and a value, otherwise the change is not treated
        // as applied.
        if (response.optString("key") != "model" ||
            response.optString("scope") != "session" ||
            !response.has("value")
        ) {
            throw IllegalArgumentException("The host did not confirm this model change. Reconnect to read its current model.")
        }
        // A missing confirm_required is refused rather than read as false.
        if (!response.has("confirm_required")) {
            throw IllegalArgumentException("The host did not confirm whether this model change was applied.")
        }
        // confirm_expensive_model is sent as false, so the host reports the need for confirmation
        // here instead of applying the change.
        if (Wire.bool(response, "confirm_required")) {
            val warning = Wire.text(response, "confirm_message", "warning")
            throw IllegalArgumentException(warning.ifBlank { "This model needs confirmation on the host before it can be selected." })
        }
        // A deferred change still throws, because the model has not changed yet.
        if (Wire.bool(response, "deferred")) {
            throw IllegalArgumentException("The host queued this model change and will apply it after the current turn.")
        }
    }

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
            // Zero matches and duplicate matches are both refused. A single canonical Bot Chat is
            // required.
            if (matches.size != 1) throw IllegalArgumentException("This bot needs a canonical Bot Chat. Open Manage bots to create or repair it.")
            val item = matches.single()
            val id = Wire.text(item, "resolved_id", "id")
            if (id.isBlank()) throw IllegalArgumentException("The host did not identify the bot's conversation.")
            // If the connection changed while the list call was pending, the result belongs to the
            // old client and is dropped.
            if (client === api) openSession(
                Session(
                    id = id,
                    profile = profile,
                    title = "Bot Chat"
                )
            )
        }
    }

    fun answer(
        request: JSONObject,
        choice: String,
        question: Boolean = false,
        questionId: String? = null,
        secret: Boolean = false
    ) {
        val generation = conversationGeneration
        val params = request.optJSONObject("params") ?: JSONObject()
        // The id inside params is preferred, with the request's top-level id as the fallback.
        val requestId = Wire.text(params, "request_id").ifBlank { request.optString("id") }
        operation(answerOperation(question, secret, request, choice, questionId, requestId, generation))
    }

    fun updateSession(
        session: Session,
        field: String,
        value: Any
    ) = operation(updateSessionOperation(session, field, value))

    fun deleteSession(session: Session) = operation(deleteSessionOperation(session))

    /**
     * Runs block against the client captured now. Demo mode only posts a notice, and nothing runs
     * without a client.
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
                // An error is shown only if the same client is still connected, so a failure from
                // a replaced connection stays silent.
                if (client === api) mutable.update { it.copy(error = cause.message) }
            }
        }
    }

    private fun receive(event: JSONObject, api: HermesClient) {
        // Events marked as replayed are dropped, so a replay cannot apply a change twice.
        if (Wire.bool(event, "_replay")) return
        when (event.optString("type")) {
            "session.snapshot" -> {
                val payload = event.optJSONObject("payload") ?: JSONObject()
                // The snapshot is ignored unless a chat is open and its profile matches the
                // client's current session.
                if (mutable.value.session != null && mutable.value.profile == api.currentSession?.profile) {
                    // Older pages come first and distinctBy keeps the first copy. For example,
                    // older [a, b] plus history [b, c] gives [a, b, c], with b taken from the
                    // older page.
                    val messages = payload.optJSONArray("_history")?.let { history -> (olderMessages + parseMessages(history)).distinctBy { it.id } } ?: reducer.state.messages
                    val before = reducer.state.completionSerial
                    reducer.hydrate(messages, payload, api.currentRuntimeId)
                    mutable.update {
                        it.copy(
                            session = api.currentSession ?: it.session,
                            live = reducer.state,
                            loadingChat = false,
                            queuedMessage = reducer.queuedText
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
                        connectionState = payload.optString("state"),
                        error = payload.optString("message").ifBlank { it.error }
                    )
                }
            }
            "sessions.changed", "profiles.changed" -> if (mutable.value.destination == Destination.HOME) refresh()
            else -> {
                // Live events are folded in only after loading finishes and once a runtime id
                // exists, so they never race the snapshot that hydrates the reducer.
                if (!mutable.value.loadingChat && mutable.value.session != null &&
                    api.currentRuntimeId != null && mutable.value.profile == api.currentSession?.profile
                ) {
                    val before = reducer.state.completionSerial
                    val next = reducer.accept(event, api.currentRuntimeId)
                    mutable.update {
                        it.copy(
                            session = api.currentSession ?: it.session,
                            live = next,
                            queuedMessage = reducer.queuedText
                        )
                    }
                    // The transcript is saved before monitoring ends.
                    if (next.completionSerial > before) {
                        persistTranscript()
                        completeMonitoring(api)
                    }
                }
            }
        }
    }

    private fun monitor(api: HermesClient, session: Session, generation: Int) {
        // Once the key is set it is kept, so later calls reuse the first id even for a different
        // session.
        val id = monitoredSessionKey ?: session.id.also { monitoredSessionKey = it }
        val app = getApplication<Application>()
        val title = session.title.ifBlank { "Hermes" }
        // A running service is only updated. The stop handler is bound only when the service
        // starts.
        if (AgentRunService.isActive()) {
            AgentRunService.update(app, id, title, "Agent running", api.server.id, session.profile)
            return
        }
        AgentRunService.start(app, id, title, "Agent running", api.server.id, session.profile)
        // The stop is ignored once the client or the conversation generation has changed.
        AgentRunService.bindStopHandler { if (client === api && generation == conversationGeneration) stop() }
    }
}
