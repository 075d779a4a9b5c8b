package com.obletec.hermex.data

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class HermesClient(private val transport: HttpTransport) {
    private var active = false
    private var attaching = false
    @Volatile
    private var browserController: BrowserController? = null
    @Volatile
    private var currentRuntimeId: String? = null
    @Volatile
    var currentSession: Session? = null
        private set
    private var gateway: GatewayTransport? = null
    private var lastRuntime: String? = null
    private var reconnectJob: Job? = null
    @Volatile
    private var rejected = false
    @Volatile
    private var retired = false
    private var sequence = 0
    private var sse: LegacyStream? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val output = MutableSharedFlow<JSONObject>()
    private val conversationGeneration = AtomicInteger()
    private val eventLock = Any()
    private val held = ArrayList<JSONObject>()

    private fun disconnected(error: Throwable) {
        if (retired) return
        browserController?.invalidate("Browser control stopped because the connection was lost. Enable it again after reconnecting.")
        currentRuntimeId = null
        // emitState suspends and this function does not, so the event is sent from the scope.
        scope.launch {
            emitState(if (active) "reconnecting" else "disconnected", error.message)
        }
        if (!active) return
        // Only one reconnect loop runs at a time.
        if (reconnectJob?.isActive == true) return
        if (rejected) return
        reconnectJob = scope.launch {
            var attempt = 0
            while (isActive && active && !retired) {
                // Exponential backoff: 1s, 2s, 4s, 8s, then capped at 15s.
                delay(minOf(15_000L, 1_000L shl minOf(attempt, 4)))
                try {
                    // A session detached while waiting ends the loop without another attempt.
                    val session = currentSession ?: return@launch
                    attach(session)
                    return@launch
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // Client and authentication errors will not resolve by retrying.
                    if (e is HermesException && e.statusCode in listOf(400, 401, 403)) {
                        emitState("disconnected", e.message)
                        return@launch
                    }
                    attempt++
                    emitState("reconnecting", e.message)
                }
            }
        }
    }

    private suspend fun emitState(state: String, message: String? = null) {
        val payload = JSONObject().put("state", state)
        if (message != null) {
            payload.put("message", message)
        }
        output.emit(JSONObject().put("type", "connection.state").put("payload", payload))
    }

    fun suspendConnection() {
        browserController?.invalidate("Browser control stopped because the connection was suspended.")
        conversationGeneration.incrementAndGet()
        active = false
        reconnectJob?.cancel()
        gateway?.disconnect()
        sse?.close()
        currentRuntimeId = null
    }

    fun disconnectForBackground() {
        suspendConnection()
    }

    /**
     * Unlike suspendConnection, this drops the session, so resume() will connect afresh instead of
     * reattaching.
     */
    fun detachSession() {
        browserController?.invalidate("Browser control stopped because the chat was closed.")
        conversationGeneration.incrementAndGet()
        active = false
        reconnectJob?.cancel()
        reconnectJob = null
        sse?.close()
        currentSession = null
        currentRuntimeId = null
        lastRuntime = null
        sequence = 0
        // attaching and held are guarded by eventLock.
        synchronized(eventLock) {
            attaching = false
            held.clear()
        }
    }

    suspend fun resume(): Session? {
        val session = currentSession
        if (session == null) {
            connect()
            return null
        }
        return attach(session)
    }

    fun close() {
        if (retired) return
        browserController?.invalidate("Browser control stopped because the server connection was closed.")
        // Set before tearing down, so a disconnected() call made during teardown returns early.
        retired = true
        conversationGeneration.incrementAndGet()
        active = false
        gateway?.disconnect()
        sse?.close()
        // After this the scope cannot launch again, so the client cannot be reused.
        scope.cancel()
        transport.close()
    }

    companion object {
        // Returns the sequence numbers of held deltas whose text, appended to the
        // deltas replayed since the latest message start, is already covered by
        // the end of the reply.
        internal fun snapshotCoveredDeltas(
            held: List<JSONObject>,
            replayed: List<JSONObject>,
            reply: String,
            after: Int,
        ): Set<Int> {
            // indexOfLast gives -1 when no message start was replayed, so drop(0) keeps every
            // replayed event.
            val start = replayed.indexOfLast { Wire.text(it, "type") == "message.start" }
            var text = replayed.drop(start + 1)
                .filter { Wire.text(it, "type") == "message.delta" }
                .joinToString("") { event ->
                    event.optJSONObject("payload")?.let { Wire.text(it, "text") } ?: ""
                }
            val covered = mutableListOf<Int>()
            var result = emptySet<Int>()
            var last = after
            for (event in held) {
                val seq = event.optInt("seq", 0)
                // Events at or below the last accepted seq are skipped, and so are events without
                // a seq when after is not negative.
                if (seq <= last) continue
                // A new message start ends this reply, so later deltas belong to another message.
                if (Wire.text(event, "type") == "message.start") break
                if (Wire.text(event, "type") == "message.delta") {
                    val delta = event.optJSONObject("payload")?.let { Wire.text(it, "text") } ?: ""
                    if (delta.isNotEmpty()) {
                        text += delta
                        // Once the text outgrows the reply it can never become its suffix again,
                        // so the last matching set is final.
                        if (text.length > reply.length) return result
                        covered.add(seq)
                        // Held deltas count only once the combined text is a suffix of the reply.
                        // With replayed "Hello" and reply "Hello world", held " wor" (seq 5) and
                        // "ld" (seq 6) give "Hello wor", then "Hello world", so the result is {5,
                        // 6}.
                        if (reply.endsWith(text)) {
                            result = covered.toSet()
                        }
                    }
                }
                last = seq
            }
            return result
        }

        fun segment(value: String): String {
            // isLetterOrDigit also accepts non-ASCII letters and digits.
            require(value.isNotBlank() && value.all { it.isLetterOrDigit() || it == '_' || it == '-' }) {
                "The server returned an invalid identifier."
            }
            return value
        }
    }
}
