/*
 * Follows a chat run over a server-sent event stream, renames its legacy event types and passes
 * each event to onEvent. attach opens that stream and also calls watchRequests, which fetches and
 * then streams pending approval and clarify requests for the session. Every reader records
 * generation when it starts. Once close increments generation, the reader stops and drops its
 * errors, so a new attach replaces the old streams without stray failures. lastEventId survives a
 * reattach to the same stream id, so only later events are requested.
 */
package com.obletec.hermex.data

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal class LegacyStream(
    private val http: HttpTransport,
    private val scope: CoroutineScope,
    private val request: suspend (String, String, Map<String, String>) -> Any,
    private val prepare: (String, Map<String, String>) -> Request,
    private val sessionId: () -> String?,
    private val onEvent: (JSONObject) -> Unit,
    private val onFailure: (Throwable) -> Unit
) {
    private var reader: Job? = null
    private val requestReaders = CopyOnWriteArrayList<Job>()
    private val requestCalls = CopyOnWriteArrayList<Call>()
    /**
     * Maps "approval" or "clarify" to the id last announced for that kind, so a later withdrawn
     * payload can emit a matching request.cancel.
     */
    private val pendingIds = ConcurrentHashMap<String, String>()
    /**
     * A coroutine whose captured owner differs from this value has been superseded and must
     * neither read further nor report failures.
     */
    private val generation = AtomicInteger(0)

    private var call: Call? = null
    private var lastEventId: String? = null

    /**
     * callTimeout 0 removes the overall deadline for these long-lived streams, while the 50-second
     * read timeout fails a stream that stays silent that long.
     */
    private val client = http.client.newBuilder()
        .callTimeout(0, TimeUnit.MILLISECONDS)
        .readTimeout(50, TimeUnit.SECONDS)
        .build()

    fun attach(id: String) {
        // Checked before close because close keeps streamId; reattaching to the same id keeps
        // lastEventId, a different id discards it.
        val sameStream = this.streamId == id
        close()
        this.streamId = id
        if (!sameStream) lastEventId = null
        val owner = generation.get()
        watchRequests()
        reader = scope.launch {
            try {
                val query = mutableMapOf("stream_id" to id)
                // Uses the number after the last colon of the last event id: "run:42" sends
                // replay=1 and after_seq=42, while an id without a numeric tail sends neither.
                lastEventId?.substringAfterLast(':')?.toIntOrNull()?.let { seq ->
                    query["replay"] = "1"; query["after_seq"] = "$seq"
                }
                val request = prepare("/api/chat/stream", query).newBuilder()
                    .header("Accept", "text/event-stream")
                    .header("Cache-Control", "no-cache, no-transform")
                    .header("Accept-Encoding", "identity")
                    .build()
                val current = client.newCall(request)
                call = current
                current.await().use { reply ->
                    if (!reply.isSuccessful) throw HttpReply(reply.code, reply.body?.string().orEmpty()).failure()
                    val source = reply.body?.source() ?: throw HermesException(0, "The server returned no response stream.")
                    val block = StringBuilder()
                    var type = "message"
                    var id: String? = null
                    var finished = false
                    // Also exits once close bumps generation; cancelling the call from close
                    // aborts a blocked read.
                    while (isActive && owner == generation.get()) {
                        val raw = source.readUtf8Line() ?: break
                        // A blank line dispatches the buffered data lines, joined by newlines,
                        // with the type and id seen since the previous blank line, then resets
                        // both.
                        if (raw.isBlank()) {
                            if (block.isNotEmpty()) {
                                id?.let { lastEventId = it }
                                finished = finished || consume(type, block.toString().trimEnd('\n'))
                                block.setLength(0)
                            }
                            type = "message"; id = null
                        } else if (raw.startsWith(":")) {
                            // SSE comment line
                        } else when (raw.substringBefore(':')) {
                            "event" -> type = raw.substringAfter(':', "").removePrefix(" ")
                            "data" -> block.append(raw.substringAfter(':', "").removePrefix(" ")).append('\n')
                            "id" -> id = raw.substringAfter(':', "").removePrefix(" ")
                        }
                        if (finished) break
                    }
                    // The body closed without a terminal event; the owner check keeps a locally
                    // closed stream from reporting this.
                    if (!finished && owner == generation.get()) {
                        throw HermesException(0, "The response stream ended before the host finished.")
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of reaching onFailure.
                throw error
            } catch (error: Throwable) {
                if (owner == generation.get()) onFailure(error)
            }
        }
    }

    /**
     * Returns true only for done, stream_end, cancel, error and apperror, which stops the reader
     * loop.
     */
    private fun consume(type: String, json: String): Boolean {
        val payload = try { JSONObject(json) }
        catch (_: Exception) {
            // Non-JSON heartbeat and ping blocks are skipped; any other unparsable block fails the
            // stream.
            if (type in listOf("heartbeat", "ping")) return false
            throw HermesException(0, "The response stream returned unreadable data.")
        }
        // Requests inside the chat stream go to consumePending; an "initial" block whose pending
        // has question or choices_offered counts as clarify, otherwise approval.
        if (type in listOf("initial", "approval", "clarify")) {
            val pending = payload.optJSONObject("pending") ?: payload
            consumePending(
                if (type == "clarify" || pending.has("question") || pending.has("choices_offered")) "clarify" else "approval",
                payload
            )
            return false
        }
        val event = when (type) {
            "token" -> "message.delta"
            "reasoning" -> "thinking.delta"
            "tool" -> "tool.start"
            "tool_complete" -> "tool.complete"
            "done" -> "message.complete"
            "error", "apperror" -> "error"
            "cancel" -> "message.complete"
            "interim_assistant" -> "message.interim"
            "metering" -> "session.usage"
            "title" -> "session.title"
            else -> type
        }
        if (type == "cancel") payload.put("status", "cancelled")
        onEvent(JSONObject().put("type", event).put("payload", payload))
        // Terminal events also mark the session as not running and ask for a history reload.
        if (type in listOf("done", "cancel", "error", "apperror", "stream_end")) {
            onEvent(JSONObject().put("type", "session.info").put("payload", JSONObject().put("running", false)))
            onEvent(JSONObject().put("type", "history.reload"))
        }
        return type in listOf("done", "stream_end", "cancel", "error", "apperror")
    }

    fun watchRequests() {
        val sessionId = sessionId() ?: return
        // A call while any watcher is active does nothing, so repeated attaches do not duplicate
        // watchers.
        if (requestReaders.any { it.isActive }) return
        val owner = generation.get()
        listOf("approval", "clarify").forEach { kind ->
            val job = scope.launch {
                try {
                    (request("GET", "/api/$kind/pending", mapOf("session_id" to sessionId)) as? JSONObject)
                        ?.let { if (owner == generation.get()) consumePending(kind, it) }
                    val request = prepare("/api/$kind/stream", mapOf("session_id" to sessionId)).newBuilder()
                        .header("Accept", "text/event-stream")
                        .header("Cache-Control", "no-cache, no-transform")
                        .header("Accept-Encoding", "identity")
                        .build()
                    val current = client.newCall(request)
                    // Registered so close can cancel it; the finally below unregisters it on every
                    // exit.
                    requestCalls.add(current)
                    try {
                        current.await().use { reply ->
                            if (!reply.isSuccessful) throw HttpReply(reply.code, reply.body?.string().orEmpty()).failure()
                            val source = reply.body?.source() ?: return@use
                            val block = StringBuilder()
                            while (isActive && owner == generation.get()) {
                                val raw = source.readUtf8Line() ?: break
                                if (raw.isBlank()) {
                                    if (block.isNotEmpty()) {
                                        // Only data lines build a block, and blocks that fail to
                                        // parse are dropped without ending the watcher.
                                        runCatching { JSONObject(block.toString()) }.getOrNull()?.let { consumePending(kind, it) }
                                        block.setLength(0)
                                    }
                                } else if (raw.startsWith("data:")) {
                                    block.append(raw.substringAfter(':').removePrefix(" ")).append('\n')
                                }
                            }
                        }
                    } finally {
                        requestCalls.remove(current)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Throwable) {
                    // Other failures of a request watcher are ignored.
                }
            }
            requestReaders.add(job)
        }
    }

    private fun consumePending(method: String, payload: JSONObject) {
        // A pending key that is present but not an object withdraws the request; nothing is
        // emitted if no id was remembered.
        if (payload.has("pending") && payload.optJSONObject("pending") == null) {
            pendingIds.remove(method)?.let { id ->
                onEvent(JSONObject().put("type", "request.cancel").put("payload", JSONObject().put("id", id)))
            }
            return
        }
        // Copied through its string form so the fields added below stay out of the caller's
        // payload.
        val params = JSONObject(payload.optJSONObject("pending")?.toString() ?: payload.toString())
        // Without a usable id each kind falls back to a single fixed id, legacy-approval or
        // legacy-clarify.
        val id = Wire.text(params, "approval_id", "clarify_id", "request_id", "id").ifBlank { "legacy-$method" }
        // Payloads with neither command nor question leave pendingIds unchanged.
        if (!params.has("command") && !params.has("question")) return
        params.put("request_id", id).put("session_id", sessionId())
        if (method == "approval" && !params.has("choices")) {
            params.put("choices", JSONArray(listOf("once", "session", "always", "deny")))
        }
        pendingIds[method] = id
        onEvent(JSONObject().put("method", method).put("id", id).put("params", params))
    }

    fun close() {
        // Bumped before cancelling, so readers woken by the cancellation already see a stale
        // owner.
        generation.incrementAndGet()
        reader?.cancel(); reader = null
        call?.cancel(); call = null
        requestReaders.forEach { it.cancel() }
        requestReaders.clear()
        requestCalls.forEach { it.cancel() }
        requestCalls.clear()
        pendingIds.clear()
    }

    var streamId: String? = null
        private set
}
