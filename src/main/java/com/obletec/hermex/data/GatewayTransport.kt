/*
 * Keeps one JSON-RPC session over an OkHttp WebSocket, giving each opened socket a generation
 * number so that callbacks, queued frames and heartbeats from an older socket are ignored.
 * Listener callbacks run on OkHttp's thread, parse each frame and queue it into an unbounded
 * channel. A single coroutine started at construction drains that channel and routes ready events,
 * server events and requests, and responses matched by numeric id. connect opens under a mutex,
 * waits for gateway.ready, announces capabilities and then starts the heartbeat, while fail and
 * disconnect advance the generation and tear everything down.
 */
package com.obletec.hermex.data

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * The JSON-RPC WebSocket to the gateway. Once the WebSocket has opened, this
 * layer never retries on its own: a failure is surfaced through `onFailure`
 * and the connection is only reopened by the next [connect] or [call].
 */
internal class GatewayTransport(
    private val http: HttpTransport,
    private val scope: CoroutineScope,
    private val upgrade: suspend () -> Request,
    private val onReady: (String) -> Unit,
    private val onEvent: suspend (JSONObject) -> Unit,
    private val onFailure: (Throwable) -> Unit,
) {
    /**
     * Serializes connect, so concurrent callers wait here and then find connected already set
     * instead of opening a second socket.
     */
    private val opening = Mutex()
    /**
     * Request ids start at 1; heartbeat pings use string ids, so they never match an entry in
     * pending.
     */
    private val nextId = AtomicInteger(0)
    /**
     * Each connect attempt takes a new value, and fail and disconnect advance it, which retires
     * every listener, queued frame and heartbeat tied to the previous value.
     */
    private val generation = AtomicInteger(0)
    /**
     * Entries leave through dispatch on a response, through rawCall's finally, or in bulk when
     * fail or disconnect drains the map.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JSONObject>>()

    /**
     * Frames leave the client read loop through a buffered channel instead of
     * being dispatched on a fresh coroutine each, so they are handled in the
     * order they arrived.
     */
    private val incoming = Channel<Pair<Int, JSONObject>>(Channel.UNLIMITED)

    /**
     * Written under the mutex in connect, but also cleared from fail on OkHttp's thread and from
     * disconnect.
     */
    private var socket: WebSocket? = null
    private var ready: CompletableDeferred<String>? = null
    private var heartbeat: Job? = null

    @Volatile
    private var connected = false

    /**
     * Wall-clock time of the last accepted frame, written in receive and read by the heartbeat on
     * another thread.
     */
    @Volatile
    private var lastReceived = 0L

    init {
        scope.launch {
            // Frames are handled one at a time, and any frame whose generation is no longer
            // current is dropped.
            for ((owner, frame) in incoming) {
                if (owner == generation.get()) dispatch(owner, frame)
            }
        }
    }

    /**
     * Open the socket, wait for `gateway.ready`, send `client.capabilities`
     * with `server_requests: true`, and start the heartbeat. Already-connected
     * is a no-op.
     */
    suspend fun connect() {
        opening.withLock {
            // Returns from connect itself, not just from the lock block.
            if (connected) return
            val owner = generation.incrementAndGet()
            val readyDeferred = CompletableDeferred<String>()
            ready = readyDeferred

            try {
                val request = upgrade()
                // A disconnect during the suspending upgrade advances the generation, so the
                // attempt is abandoned before any socket exists.
                if (generation.get() != owner) {
                    throw CancellationException("The socket was closed while opening.")
                }
                socket = http.client.newWebSocket(
                    request,
                    object : WebSocketListener() {
                        override fun onMessage(webSocket: WebSocket, text: String) {
                            receive(owner, text)
                        }

                        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                            receive(owner, bytes.utf8())
                        }

                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                            // A non-null response means the handshake got an HTTP answer, such as
                            // a 401, which becomes a HermesException carrying that non-zero code.
                            val error = if (response != null) {
                                HermesException(
                                    response.code,
                                    "The server refused the live connection (HTTP ${response.code}). " +
                                        "Check its proxy and dashboard gateway settings.",
                                )
                            } else {
                                t
                            }
                            fail(owner, error)
                        }

                        // Echoes the close to finish the handshake; onClosed then fails this
                        // generation.
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                            webSocket.close(code, reason)
                        }

                        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                            fail(owner, HermesException(0, "The live connection closed."))
                        }
                    },
                )

                // Completed by dispatch when gateway.ready arrives; the timeout exception reaches
                // the catch below, which disconnects.
                val replayEpoch = withTimeout(30_000) { readyDeferred.await() }
                if (generation.get() != owner) {
                    throw CancellationException("The socket was closed while opening.")
                }
                onReady(replayEpoch)

                // A refusal carrying a server status code does not keep the
                // connection offline; a transport failure (status 0) does.
                try {
                    rawCall("client.capabilities", JSONObject().put("server_requests", true))
                } catch (error: HermesException) {
                    // For example, a server error with code -32601 is swallowed and opening
                    // continues, whereas a failed send (code 0) is rethrown; a timeout is not a
                    // HermesException and propagates.
                    if (error.statusCode == 0) throw error
                }
                if (generation.get() != owner) {
                    throw CancellationException("The socket was closed while opening.")
                }

                // Set only after the capabilities exchange, so calls waiting on the mutex cannot
                // send before the server has them.
                connected = true
                heartbeat = scope.launch {
                    var ticket = 0
                    // Worked example: with the last frame at 0 s, the ticks at 15, 30 and 45 s
                    // pass because 45 is not over 45, and the tick at 60 s fails the generation.
                    while (isActive && generation.get() == owner) {
                        delay(GATEWAY_HEARTBEAT_MS)
                        if (System.currentTimeMillis() - lastReceived > GATEWAY_SILENCE_MS) {
                            fail(owner, HermesException(0, "The server stopped answering its live connection."))
                            return@launch
                        }
                        val ping = JSONObject()
                            .put("jsonrpc", "2.0")
                            .put("id", "heartbeat-${++ticket}")
                            .put("method", "gateway.ping")
                            .put("params", JSONObject())
                        // A false or null result means the frame could not be queued, which counts
                        // as a lost connection.
                        if (socket?.send(ping.toString()) != true) {
                            fail(owner, HermesException(0, "The live connection was lost."))
                            return@launch
                        }
                    }
                }
            } catch (error: Throwable) {
                // Tears down only if this attempt is still current, so a newer attempt started
                // after a fail is left alone.
                if (generation.get() == owner) disconnect()
                throw error
            }
        }
    }

    /**
     * Send one JSON-RPC request and await its correlated result. Opens the
     * connection first when needed. Not retried.
     */
    suspend fun call(method: String, params: JSONObject): JSONObject {
        connect()
        return rawCall(method, params)
    }

    private suspend fun rawCall(method: String, params: JSONObject): JSONObject {
        // The entry is registered before sending, so a fast response always finds it.
        val id = nextId.incrementAndGet()
        val deferred = CompletableDeferred<JSONObject>()
        pending[id] = deferred
        try {
            val envelope = JSONObject()
                .put("jsonrpc", "2.0")
                .put("id", id)
                .put("method", method)
                .put("params", params)
            if (socket?.send(envelope.toString()) != true) {
                throw HermesException(0, "The live connection is unavailable.")
            }
            // On timeout the finally block removes the entry, and a late response is then ignored;
            // the socket stays open.
            return withTimeout(30_000) { deferred.await() }
        } finally {
            pending.remove(id)
        }
    }

    private fun receive(owner: Int, text: String) {
        if (owner != generation.get()) return
        // MAX_FRAME counts characters (16 Mi), and an oversized frame fails the whole connection
        // rather than being skipped.
        if (text.length > MAX_FRAME) {
            fail(owner, HermesException(0, "The live response is too large to display."))
            return
        }
        lastReceived = System.currentTimeMillis()
        val frame = try {
            JSONObject(text)
        } catch (error: Exception) {
            fail(owner, HermesException(0, "The live connection returned an unreadable frame."))
            return
        }
        // With an unlimited buffer this only fails once the channel is closed, and it keeps frames
        // in arrival order.
        incoming.trySend(owner to frame)
    }

    private suspend fun dispatch(owner: Int, frame: JSONObject) {
        if (owner != generation.get()) return
        val method = Wire.text(frame, "method")
        if (method == "event") {
            val params = frame.optJSONObject("params") ?: return
            if (Wire.text(params, "type") == "gateway.ready") {
                val payload = params.optJSONObject("payload") ?: JSONObject()
                val epoch = Wire.text(payload, "replay_epoch")
                // A payload with session authority comes from the standalone
                // gateway listener rather than the dashboard.
                if (Wire.bool(payload, "session_authority")) {
                    // ready is null after a fail, which makes these calls no-ops; a second
                    // gateway.ready cannot change a deferred that is already completed.
                    ready?.completeExceptionally(
                        HermesException(
                            0,
                            "Connect to the Hermes dashboard, rather than the standalone gateway listener.",
                        ),
                    )
                } else if (epoch.isNotBlank()) {
                    ready?.complete(epoch)
                } else {
                    ready?.completeExceptionally(HermesException(0, "This gateway has no replay identity."))
                }
            } else {
                onEvent(params)
            }
            return
        }

        // A frame with a string id and a method is a request from the server.
        val id = frame.opt("id")
        if (id is String && method.isNotBlank()) {
            onEvent(frame)
            return
        }
        if (id !is Number) return

        // Numeric ids are converted to Int, so 7 and 7.0 both match. Ids already removed, for
        // example after a timeout, are ignored.
        val deferred = pending.remove(id.toInt()) ?: return
        val error = frame.optJSONObject("error")
        if (error != null) {
            // The error code defaults to 0 when absent, which connect treats like a transport
            // failure.
            deferred.completeExceptionally(
                HermesException(
                    error.optInt("code", 0),
                    Wire.text(error, "message").ifBlank { "The server refused $method." },
                ),
            )
        } else {
            // A non-object result is wrapped, so {"result": true} becomes {"value": true}; a
            // missing result yields an empty object.
            deferred.complete(frame.optJSONObject("result") ?: JSONObject().apply {
                if (frame.has("result")) put("value", frame.opt("result"))
            })
        }
    }

    /**
     * Completes ready and every pending call with the same error, cancels the socket at once
     * (dropping queued frames), and reports once through onFailure.
     */
    private fun fail(owner: Int, error: Throwable) {
        // Only the live generation may fail: a close racing a disconnect must
        // not clobber a connection opened since, and the first failure wins.
        if (!generation.compareAndSet(owner, owner + 1)) return
        connected = false
        ready?.completeExceptionally(error)
        ready = null
        heartbeat?.cancel()
        heartbeat = null
        socket?.cancel()
        socket = null
        pending.values.forEach { it.completeExceptionally(error) }
        pending.clear()
        onFailure(error)
    }

    /**
     * Advances the generation unconditionally and closes gracefully with code 1000. Pending calls
     * end with a CancellationException, and onFailure is not called.
     */
    fun disconnect() {
        generation.incrementAndGet()
        connected = false
        heartbeat?.cancel()
        heartbeat = null
        ready?.cancel()
        ready = null
        socket?.close(1000, "App suspended")
        socket = null
        val error = CancellationException("This live connection was closed.")
        pending.values.forEach { it.completeExceptionally(error) }
        pending.clear()
    }

    private companion object {
        /**
         * Frame limit in characters, heartbeat period, and the silence allowed before failing,
         * both in milliseconds.
         */
        const val MAX_FRAME = 16 * 1024 * 1024
        const val GATEWAY_HEARTBEAT_MS = 15_000L
        const val GATEWAY_SILENCE_MS = 45_000L
    }
}
