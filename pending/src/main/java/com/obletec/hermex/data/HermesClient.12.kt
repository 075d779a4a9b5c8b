package com.obletec.hermex.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HermesClient {
    private val scope: CoroutineScope
    private val output: MutableSharedFlow<JSONObject>
    private val incoming: Channel<JSONObject>
    private val eventLock = Any()
    private val deliveryMutex = Mutex()
    private var attaching: Boolean
    private val held = ArrayList<JSONObject>()
    private val transport: HttpTransport
    private var accessToken: String? = null
    @Volatile private var currentRuntimeId: String? = null
    @Volatile private var currentSession: Session? = null
    @Volatile internal var retired = false
    var pageToken: String? = null
    private var sse: LegacyStream? = null
    private var sequence = 0
    /**
     * A blank runtime id is treated the same as null.
     */
    private fun requireRuntime(): String = currentRuntimeId?.takeIf { it.isNotBlank() } ?: throw HermesException(0, "The session is reconnecting. Try again once it is connected.")

    suspend fun download(path: String, profile: String, limit: Long, sessionId: String? = null): ByteArray {
        signIn()
        val query = mutableMapOf("path" to path, "profile" to profile)
        sessionId?.let { query["session_id"] = it }
        val request = transport.request("GET", if (isLegacy()) "/api/file/raw" else "/api/fs/download", query, null, pageToken, accessToken)
        val bytes = withContext(Dispatchers.IO) { transport.bytes(request, limit) }
        checkCurrent()
        return bytes
    }
    private fun legacyStream() = sse ?: LegacyStream(
        transport, scope,
        { method, path, query -> request(method, path, query) },
        { path, query -> transport.request("GET", path, query, null, null, null) },
        { currentSession?.id },
        { receive(it) },
        { disconnected(it) }
    ).also { sse = it }
    /**
     * trySend never suspends; its result is ignored.
     */
    private fun receive(event: JSONObject) { if (!retired) incoming.trySend(event) }
    /**
     * The mutex keeps the sequence checks and emits in arrival order.
     */
    private suspend fun receiveOrdered(event: JSONObject) = deliveryMutex.withLock { receiveUnlocked(event) }
    private suspend fun receiveUnlocked(event: JSONObject) {
        if (retired) return
        if (event.has("method")) {
            val params = event.optJSONObject("params") ?: JSONObject()
            val eventSession = Wire.text(params, "session_id").ifBlank { params.optJSONObject("owner")?.let { Wire.text(it, "session_id") }.orEmpty() }
            // Method events held while attaching are capped at 1024 with no reload marker, so
            // extra ones are lost silently.
            val holding = synchronized(eventLock) { if (attaching) { if (held.size < 1024) held.add(event); true } else false }
            if (holding) return
            // Only events of the current runtime session reach the output.
            if (eventSession.isNotBlank() && eventSession == currentRuntimeId) output.emit(event)
            return
        }
        val holding = synchronized(eventLock) {
            if (attaching) {
                // Once 1024 events are held, one history.reload marker is added; the list then has
                // 1025 entries, so later events are dropped and the reload stands in for them.
                if (held.size < 1024) held.add(event) else if (held.size == 1024) held.add(JSONObject().put("type", "history.reload"))
                true
            } else false
        }
        if (!holding) deliver(event)
    }
    private suspend fun deliver(event: JSONObject) {
        checkCurrent()
        val eventSession = Wire.text(event, "session_id")
        // Events tagged with another session are dropped; untagged events pass.
        if (eventSession.isNotBlank() && currentRuntimeId != null && eventSession != currentRuntimeId) return
        val id = event.optInt("seq", 0)
        if (id > 0) {
            val gap = synchronized(eventLock) {
                // Duplicate or older seq values are dropped here. For example, with sequence at 5,
                // seq 8 is delivered but flagged as a gap, and sequence becomes 8. The first
                // numbered event never counts as a gap.
                if (id <= sequence) return
                (sequence > 0 && id != sequence + 1).also { sequence = id }
            }
            // A gap in the sequence numbers asks for a full history reload.
            if (gap) output.emit(JSONObject().put("type", "history.reload").put("session_id", eventSession))
        }
        if (Wire.text(event, "type") == "session.info") {
            val payload = event.optJSONObject("payload") ?: JSONObject()
            // Blank payload fields keep the current values, but running is always replaced.
            // Nothing is created when there is no current session.
            currentSession = currentSession?.let { current ->
                current.copy(
                    id = Wire.text(payload, "stored_session_id").ifBlank { current.id.orEmpty() },
                    title = Wire.text(payload, "title").ifBlank { current.title.orEmpty() },
                    cwd = Wire.text(payload, "cwd").ifBlank { current.cwd.orEmpty() },
                    model = Wire.text(payload, "model").ifBlank { current.model.orEmpty() },
                    running = Wire.bool(payload, "running")
                )
            }
        }
        output.emit(event)
    }
}
