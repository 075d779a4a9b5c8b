/*
 * Keeps a chat transcript state plus private turn flags and updates them as user actions and
 * streamed JSON events arrive. begin and queue start turns from the user side, while accept routes
 * each event by its type. Streamed text, thinking and tool calls go into one assistant message,
 * tracked by assistantId. A turn settles only after both a completion event and an idle
 * session.info have been seen. hydrate and reset rebuild everything from history and a snapshot.
 * dismissRequest and recordAnswer edit the list of open method requests that accept collects.
 */
package com.obletec.hermex

import com.obletec.hermex.data.ChatMessage
import com.obletec.hermex.data.ToolCall
import com.obletec.hermex.data.Wire
import java.util.UUID
import org.json.JSONObject

/**
 * Owns the conversation transcript and folds incoming events into
 * immutable state updates.
 */
class TranscriptReducer(initial: List<ChatMessage> = emptyList()) {
    /**
     * Every update replaces the whole TranscriptState through copy or a new instance.
     */
    var state = TranscriptState(messages = initial)
        private set

    /** The prompt waiting behind the active turn; repeated queues are joined. */
    var queuedText = ""
        private set
    /**
     * Default session filter for accept; only reset (and hydrate through it) sets it.
     */
    private var activeRuntime: String? = null
    /**
     * True when no turn is open; settleIfReady sets it, and begin, reset and incoming chunks clear
     * it.
     */
    private var settled = true
    /**
     * Set once message.complete has been seen for the current turn.
     */
    private var complete = false
    /**
     * Mirrors the last session.info running value, inverted.
     */
    private var idle = false
    /**
     * Id of the assistant message that receives this turn's chunks; null makes the next edit
     * append a new message.
     */
    private var assistantId: String? = null

    fun queue(text: String) {
        // Blank parts are dropped, so queuing "a" on an empty queue gives "a", and then queuing
        // "b" gives "a\n\nb".
        queuedText = listOf(queuedText, text).filter { it.isNotBlank() }.joinToString("\n\n")
    }

    /** Adds older messages in front of the transcript, dropping duplicate ids. */
    fun prepend(messages: List<ChatMessage>) {
        // Prepended messages come first, so distinctBy keeps their copy when an id appears in both
        // lists.
        state = state.copy(messages = (messages + state.messages).distinctBy { it.id })
    }

    /**
     * A running reset leaves settled false so that a later completion can still settle the turn.
     */
    fun reset(messages: List<ChatMessage>, runtime: String? = null, running: Boolean = false) {
        state = TranscriptState(messages = messages, running = running)
        activeRuntime = runtime
        settled = !running
        complete = false
        idle = false
        assistantId = null
        queuedText = ""
    }

    /**
     * Clearing the turn flags and assistantId makes the next chunk open a fresh assistant message
     * after this user message.
     */
    fun begin(text: String) {
        state = state.copy(
            messages = state.messages + ChatMessage(UUID.randomUUID().toString(), "user", text),
            running = true,
            error = null,
        )
        settled = false
        complete = false
        idle = false
        assistantId = null
    }

    /**
     * Rebuilds state from cached history plus a live snapshot: restores the
     * in-flight turn, the running flag, open requests and queued text.
     */
    fun hydrate(history: List<ChatMessage>, snapshot: JSONObject, runtime: String?) {
        // Captured before reset replaces the state, so the completion counter and the finish
        // transition survive hydration.
        val previousCompletion = state.completionSerial
        val wasRunning = state.running
        val running =
            Wire.bool(snapshot, "running") ||
                snapshot.optJSONObject("info")?.let { Wire.bool(it, "running") } == true
        reset(history, runtime, running)
        snapshot.optJSONObject("inflight")?.let { inflight ->
            val pendingUser = Wire.text(inflight, "user")
            val cached = state.messages.lastOrNull { it.role == "user" }
            // Covered when the last cached user text matches and there is no timestamp or start
            // time, or timestamp + 0.25 ≥ start. For example, 100.0 vs 100.2 is covered, while
            // 100.0 vs 101.0 re-adds the pending prompt.
            val cachedCoversPending =
                cached?.text == pendingUser &&
                    (cached.timestamp == null || inflight.optDouble(
                        "started_at",
                        snapshot.optDouble("turn_started_at", 0.0),
                    ) <= 0.0 || (cached.timestamp + 0.25) >=
                        inflight.optDouble("started_at", snapshot.optDouble("turn_started_at", 0.0)))
            if (pendingUser.isNotBlank() && !cachedCoversPending) {
                state = state.copy(
                    messages = state.messages + ChatMessage("inflight-user", "user", pendingUser),
                )
            }
            val partial = Wire.text(inflight, "assistant")
            // Skipped only when the turn has ended and the last assistant message already holds
            // this text. Otherwise reset's null assistantId makes editAssistant append a new
            // message.
            if (partial.isNotBlank() && !(
                        !running &&
                        state.messages.lastOrNull { it.role == "assistant" }?.text == partial
                    )
            ) {
                editAssistant { it.copy(text = partial) }
            }
            val inflightError = Wire.text(inflight, "error")
            if (inflightError.isNotBlank() || Wire.text(inflight, "status") == "error") {
                state = state.copy(
                    error = inflightError.ifBlank {
                        "The agent failed during this turn. Review the partial response."
                    },
                )
            }
        }
        // Requests without params are wrapped into the id/method/params shape that accept stores,
        // with "clarify" as the default method.
        val hydratedRequests =
            Wire.objects(snapshot.optJSONArray("open_requests"))
                .map { request ->
                    if (request.has("params")) {
                        request
                    } else {
                        JSONObject()
                            .put("id", request.optString("id"))
                            .put("method", request.optString("method", "clarify"))
                            .put("params", request)
                    }
                }
        // The counter rises by one only on a running-to-stopped change, so a turn that finished
        // while away is reported once, with its last assistant text.
        state = state.copy(
            running = running,
            requests = hydratedRequests,
            completionSerial =
                previousCompletion + if (wasRunning && !running) 1 else 0,
            finalReply =
                if (wasRunning && !running) {
                    state.messages.lastOrNull { it.role == "assistant" }?.text.orEmpty()
                } else {
                    ""
                },
        )
        queuedText = snapshot.optJSONObject("queued")?.let { Wire.text(it, "user") }.orEmpty()
    }

    /**
     * Leaves the turn flags alone, so later events for the same turn still apply.
     */
    fun fail(message: String) {
        state = state.copy(running = false, error = message)
    }

    fun clearError() {
        state = state.copy(error = null)
    }

    fun dismissRequest(id: String) {
        state =
            state.copy(
                requests =
                    state.requests.filterNot {
                        // A request matches either by its own id or by params.request_id.
                        it.optString("id") == id ||
                            it.optJSONObject("params")?.optString("request_id") == id
                    },
            )
    }

    /**
     * Records one answer of a multi-question request; once completed, the
     * request is dismissed. A null answer is stored as JSON null.
     */
    fun recordAnswer(
        id: String,
        questionId: String,
        answer: String?,
        completed: Boolean = false,
    ) {
        // A completed call dismisses the whole request without storing the final answer.
        if (completed) {
            dismissRequest(id)
            return
        }
        val updated =
            state.requests.map { request ->
                if (request.optString("id") != id) {
                    return@map request
                }
                // Round-tripping through a string gives a separate object, so the request held by
                // earlier states is left unchanged.
                JSONObject(request.toString()).also { copy ->
                    val params = copy.optJSONObject("params") ?: JSONObject().also {
                        copy.put("params", it)
                    }
                    val answers = params.optJSONObject("answers") ?: JSONObject()
                    // A missing answers object is created. For example, answering "q1" with "yes"
                    // gives {"answers":{"q1":"yes"}} inside params.
                    params.put("answers", answers.put(questionId, answer ?: JSONObject.NULL))
                }
            }
        state = state.copy(requests = updated)
    }

    /**
     * Applies one event and returns the resulting state. Events tagged with
     * another runtime's session id are ignored.
     */
    fun accept(event: JSONObject, runtime: String? = activeRuntime): TranscriptState {
        val type = event.optString("type")
        val eventRuntime =
            event.optString("session_id").ifBlank {
                event.optJSONObject("params")?.optString("session_id").orEmpty()
            }
        // Filtering needs both ids; an event without a session id, or a reducer without a runtime,
        // always passes.
        if (!runtime.isNullOrBlank() && eventRuntime.isNotBlank() && eventRuntime != runtime) {
            return state
        }
        val payload = event.optJSONObject("payload") ?: JSONObject()
        // Any event with a method and a string id counts as a request: it replaces one with the
        // same id, moves to the end, and skips the type switch.
        if (event.has("method") && event.has("id") && event.opt("id") is String) {
            val requestId = event.optString("id")
            val remaining = state.requests.filterNot { it.optString("id") == requestId }.plus(event)
            state = state.copy(requests = remaining)
            return state
        }
        when (type) {
            "message.start" -> {
                // The queued prompt becomes a real user turn when the next message starts, and the
                // queue is emptied.
                if (queuedText.isNotBlank()) {
                    begin(queuedText.also { queuedText = "" })
                } else {
                    // Without a queued prompt, a turn opens without adding a user message.
                    assistantId = null
                    settled = false
                    complete = false
                    idle = false
                    state = state.copy(running = true)
                }
            }
            "message.delta" -> {
                startReceiving()
                editAssistant { it.copy(text = it.text + Wire.text(payload, "text", "delta")) }
            }
            "thinking.delta" -> {
                startReceiving()
                editAssistant { it.copy(thinking = it.thinking + Wire.text(payload, "text", "delta")) }
            }
            "tool.start",
            "tool.complete" -> {
                startReceiving()
                // Without an id, each event gets a random one, so start and complete become
                // separate entries.
                val toolId = Wire.text(payload, "tool_id", "id").ifBlank { UUID.randomUUID().toString() }
                editAssistant { message ->
                    val previous = message.tools.find { it.id == toolId }
                    val result = payload.optJSONObject("result")
                    // Missing name or args fall back to the earlier entry. Output is empty until a
                    // result arrives, and an error flag or a nonzero exit_code marks failure.
                    val updatedTool =
                        ToolCall(
                            id = toolId,
                            name = Wire.text(payload, "name").ifBlank { previous?.name ?: "Tool" },
                            arguments =
                                payload.opt("args").takeUnless { it == JSONObject.NULL }?.toString()
                                    ?: previous?.arguments.orEmpty(),
                            output = if (result != null) Wire.text(result, "output", "error") else "",
                            running = type == "tool.start",
                            error = result != null && (Wire.bool(result, "error") || result.optInt("exit_code", 0) != 0),
                        )
                    // The updated tool moves to the end of the list.
                    message.copy(tools = message.tools.filterNot { it.id == toolId } + updatedTool)
                }
            }
            "message.complete" -> {
                startReceiving()
                // A blank final text keeps whatever was streamed.
                Wire.text(payload, "text").takeIf { it.isNotBlank() }?.let { finalText ->
                    editAssistant { it.copy(text = finalText) }
                }
                complete = true
                if (payload.optString("status") in listOf("error", "failed")) {
                    state =
                        state.copy(
                            error = "The agent could not complete this turn.",
                        )
                }
                settleIfReady()
            }
            "session.info" -> {
                if (payload.has("running")) {
                    val running = Wire.bool(payload, "running")
                    // An idle report completes the second half of the settle condition; a running
                    // report on a settled turn reopens it.
                    idle = !running
                    if (running) {
                        state = state.copy(running = true)
                        if (settled) {
                            settled = false
                            complete = false
                            assistantId = null
                        }
                    }
                    // Also reached when running is true, but settleIfReady then returns because
                    // idle is false.
                    settleIfReady()
                }
            }
            "session.error",
            "error" ->
                fail(
                    Wire.text(payload, "message", "error").ifBlank {
                        "The connection was interrupted. Reconnect to recover this session."
                    },
                )
            "request.cancel" -> dismissRequest(Wire.text(payload, "id", "request_id"))
        }
        return state
    }

    /**
     * Reopens a settled turn so that late chunks go into a fresh assistant
     * message, and marks the transcript as running.
     */
    private fun startReceiving() {
        // Late chunks after settling start a new turn, so they land in a new assistant message
        // instead of the finished one.
        if (settled) {
            settled = false
            complete = false
            idle = false
            assistantId = null
        }
        state = state.copy(running = true)
    }

    private fun editAssistant(transform: (ChatMessage) -> ChatMessage) {
        val id = assistantId ?: UUID.randomUUID().toString().also { assistantId = it }
        val index = state.messages.indexOfFirst { it.id == id }
        val updated =
            if (index < 0) {
                // The first edit of a turn appends a blank assistant message with the new id and
                // then transforms it.
                state.messages + transform(ChatMessage(id, "assistant", ""))
            } else {
                state.messages.mapIndexed { current, message ->
                    if (current == index) transform(message) else message
                }
            }
        state = state.copy(messages = updated)
    }

    /**
     * Completion waits for both the message-complete and the idle signals,
     * and fires once per turn.
     */
    private fun settleIfReady() {
        // Both orders work: message.complete then an idle session.info, or the reverse, settles on
        // the second event. The settled flag keeps repeats from bumping the counter again.
        if (settled || !complete || !idle) {
            return
        }
        settled = true
        state =
            state.copy(
                running = false,
                completionSerial = state.completionSerial + 1,
                finalReply = state.messages.lastOrNull { it.role == "assistant" }?.text.orEmpty(),
            )
    }
}
