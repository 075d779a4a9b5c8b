// Stand-in for the self-hosted agent server's legacy web UI host: health, password sign-in with a
// cookie, REST for profiles, sessions, uploads, transcription, files and projects, and chat turns
// streamed as server-sent events (replayable after a sequence number), with approvals and
// questions on their own pending/stream/respond endpoints.
package com.obletec.hermex.stub

import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.http.sse.SseClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class LegacyHost(private val state: StubState) {
    private val streams = ConcurrentHashMap<String, Stream>()
    /** Open approval and clarify streams: client → (session id, kind). */
    private val watchers = ConcurrentHashMap<SseClient, Pair<String, String>>()
    private val live: MutableSet<SseClient> = ConcurrentHashMap.newKeySet()

    /** One chat turn's event stream; event ids are `<stream id>:<seq>`. */
    inner class Stream(val id: String, val chat: Chat) : Output {
        private val log = mutableListOf<Pair<String, JSONObject>>()
        private val clients = mutableSetOf<SseClient>()
        private var ended = false

        @Synchronized
        override fun emit(type: String, payload: JSONObject) {
            val name = when (type) {
                "message.delta" -> "token"
                "thinking.delta" -> "reasoning"
                "tool.start" -> "tool"
                "tool.complete" -> "tool_complete"
                "session.title" -> "title"
                "session.usage" -> "metering"
                "message.complete" -> if (payload.optString("status") == "interrupted") "cancel" else "done"
                "error" -> "error"
                else -> return
            }
            log += name to payload
            clients.forEach { send(it, name, payload, log.size) }
            if (name in setOf("done", "cancel", "error")) {
                ended = true
                clients.forEach { it.close() }
                clients.clear()
            }
        }

        @Synchronized
        fun attach(client: SseClient, after: Int) {
            log.forEachIndexed { i, (name, payload) -> if (i + 1 > after) send(client, name, payload, i + 1) }
            if (ended) client.close() else clients += client
        }

        @Synchronized
        fun detach(client: SseClient) = clients.remove(client)

        private fun send(client: SseClient, name: String, payload: JSONObject, seq: Int) =
            write(client) { client.sendEvent(name, payload.toString(), "$id:$seq") }

        override fun asked(ask: Ask) = notify(chat, kind(ask))

        override fun settled(ask: Ask) = notify(chat, kind(ask))
    }

    fun register(app: Javalin) {
        app.beforeMatched("/api/*") { ctx ->
            if (ctx.path() !in OPEN_PATHS && state.password.isNotEmpty() && !loggedIn(ctx)) {
                throw Refusal(401, "Sign in first.")
            }
        }
        app.get("/health") { ctx -> ctx.reply(JSONObject().put("status", "ok").put("version", VERSION)) }
        app.get("/api/auth/status") { ctx ->
            ctx.reply(JSONObject().put("auth_enabled", state.password.isNotEmpty())
                .put("logged_in", loggedIn(ctx)).put("password_auth_enabled", true))
        }
        app.post("/api/auth/login") { ctx ->
            if (state.password.isEmpty() || ctx.bodyJson().optString("password") != state.password) {
                ctx.status(401).reply(JSONObject().put("ok", false).put("detail", "Wrong password."))
                return@post
            }
            val cookie = state.token()
            state.logins[cookie] = "webui"
            ctx.cookie(COOKIE, cookie)
            ctx.reply(JSONObject().put("ok", true))
        }
        app.get("/api/profiles") { ctx ->
            ctx.reply(JSONObject().put("profiles", JSONArray(state.profiles.map(state::profileRow))).put("active", state.activeProfile))
        }
        app.post("/api/profile/switch") { ctx ->
            val name = ctx.bodyJson().getString("name")
            if (name !in state.profiles) throw Refusal(404, "No profile $name on this host.")
            state.activeProfile = name
            ctx.reply(JSONObject().put("ok", true).put("active", name))
        }
        app.get("/api/sessions") { ctx ->
            val archived = ctx.queryParam("include_archived") == "1"
            ctx.reply(JSONObject().put("sessions", JSONArray(mine().filter { archived || !it.archived }.map(::row))))
        }
        app.get("/api/sessions/search") { ctx ->
            val query = ctx.queryParam("q").orEmpty()
            ctx.reply(JSONObject().put("sessions", JSONArray(mine().filter { chat ->
                chat.title.contains(query, true) ||
                    (ctx.queryParam("content") == "1" && chat.history().any { it.optString("content").contains(query, true) })
            }.map(::row))))
        }
        app.get("/api/session") { ctx ->
            val chat = state.chat(ctx.queryParam("session_id").orEmpty())
            val session = row(chat)
            if (ctx.queryParam("messages") == "1") {
                val history = chat.history()
                val end = ctx.queryParam("msg_before")?.toIntOrNull()?.coerceIn(0, history.size) ?: history.size
                val start = (end - (ctx.queryParam("msg_limit")?.toIntOrNull() ?: 100)).coerceAtLeast(0)
                session.put("messages", JSONArray(history.subList(start, end)))
                    .put("_messages_offset", start).put("_messages_truncated", start > 0)
            }
            ctx.reply(JSONObject().put("session", session))
        }
        sessionActions(app)
        chat(app)
        files(app)
        state.ticker.scheduleAtFixedRate({ live.forEach { client -> write(client) { client.sendComment("keep-alive") } } },
            15, 15, TimeUnit.SECONDS)
    }

    private fun sessionActions(app: Javalin) {
        app.post("/api/session/new") { ctx ->
            val body = ctx.bodyJson()
            val chat = state.newChat(body.optString("profile", state.activeProfile), body.optString("workspace"),
                body.optString("project_id").ifBlank { null })
            ctx.reply(JSONObject().put("session", row(chat)))
        }
        app.post("/api/session/branch") { ctx ->
            val body = ctx.bodyJson()
            val branch = state.branch(state.chat(body.getString("session_id")), body.optString("title").ifBlank { null },
                if (body.has("keep_count")) body.getInt("keep_count") else null)
            ctx.reply(JSONObject().put("session", row(branch)))
        }
        app.post("/api/session/duplicate") { ctx ->
            ctx.reply(JSONObject().put("session", row(state.branch(state.chat(ctx.bodyJson().getString("session_id")), null, null))))
        }
        app.post("/api/session/{action}") { ctx ->
            val body = ctx.bodyJson()
            val chat = state.chat(body.getString("session_id"))
            when (ctx.pathParam("action")) {
                "rename" -> chat.title = body.getString("title")
                "pin" -> chat.pinned = body.getBoolean("pinned")
                "archive" -> chat.archived = body.getBoolean("archived")
                "update" -> chat.model = body.getString("model")
                "move" -> chat.projectId = body.optString("project_id").takeUnless { body.isNull("project_id") || it.isBlank() }
                    ?.also { state.projects.putIfAbsent(it, it) }
                "delete" -> {
                    chat.turn?.cancelled = true
                    state.chats.remove(chat.id)
                }
                else -> throw Refusal(404, "No such session action.")
            }
            ctx.reply(JSONObject().put("ok", true).put("session", row(chat)))
        }
    }

    private fun chat(app: Javalin) {
        app.post("/api/chat/start") { ctx ->
            val body = ctx.bodyJson()
            val chat = state.chat(body.getString("session_id"))
            val message = body.getString("message").ifBlank { throw Refusal(400, "The message is empty.") }
            val stream = Stream(state.nextId("stream"), chat)
            streams[stream.id] = stream
            state.startTurn(chat, message, stream)
            ctx.reply(JSONObject().put("stream_id", stream.id).put("session_id", chat.id))
        }
        app.before("/api/chat/stream") { ctx -> stream(ctx) }
        app.sse("/api/chat/stream") { client ->
            client.keepAlive()
            val stream = stream(client.ctx())
            val after = if (client.ctx().queryParam("replay") == "1") client.ctx().queryParam("after_seq")?.toIntOrNull() ?: 0 else 0
            live += client
            client.onClose { live -= client; stream.detach(client) }
            stream.attach(client, after)
        }
        app.get("/api/chat/cancel") { ctx ->
            val turn = stream(ctx).chat.turn
            turn?.cancelled = true
            ctx.reply(JSONObject().put("ok", true).put("cancelled", turn != null))
        }
        app.post("/api/chat/steer") { ctx ->
            val body = ctx.bodyJson()
            val turn = state.chat(body.getString("session_id")).turn
            turn?.steers?.add(body.getString("text"))
            ctx.reply(JSONObject().put("accepted", turn != null))
        }
        for (kind in listOf("approval", "clarify")) {
            app.get("/api/$kind/pending") { ctx -> ctx.reply(pending(state.chat(ctx.queryParam("session_id").orEmpty()), kind)) }
            app.sse("/api/$kind/stream") { client ->
                client.keepAlive()
                watchers[client] = client.ctx().queryParam("session_id").orEmpty() to kind
                live += client
                client.onClose { live -= client; watchers -= client }
            }
        }
        app.post("/api/approval/respond") { ctx ->
            val body = ctx.bodyJson()
            respond(body.getString("approval_id"), JSONObject().put("choice", body.getString("choice")))
            ctx.reply(JSONObject().put("ok", true))
        }
        app.post("/api/clarify/respond") { ctx ->
            val body = ctx.bodyJson()
            val response = body.optString("response")
            respond(body.getString("clarify_id"), JSONObject().put("answer", response).put("value", response))
            ctx.reply(JSONObject().put("ok", true))
        }
    }

    private fun files(app: Javalin) {
        app.post("/api/upload") { ctx ->
            state.chat(ctx.formParam("session_id").orEmpty())
            val upload = ctx.uploadedFile("file") ?: throw Refusal(400, "Send the file in the form's file part.")
            val file = state.save(upload.filename(), upload.content().use { it.readBytes() })
            ctx.reply(JSONObject().put("ok", true).put("path", file.path).put("filename", file.name))
        }
        app.post("/api/transcribe") { ctx ->
            val upload = ctx.uploadedFile("file") ?: throw Refusal(400, "Send the recording in the form's file part.")
            ctx.reply(JSONObject().put("ok", true).put("transcript", state.transcript(upload.size(), upload.contentType().orEmpty())))
        }
        WorkspaceFiles(state).legacy(app)
        app.get("/api/file/raw") { ctx ->
            ctx.contentType("application/octet-stream").result(state.file(ctx.queryParam("path").orEmpty()).readBytes())
        }
        app.get("/api/projects") { ctx ->
            ctx.reply(JSONObject().put("projects", JSONArray(state.projectGroups(state.activeProfile, false).map { (id, chats) ->
                JSONObject().put("project_id", id).put("name", state.projects[id] ?: id)
                    .put("sessionIds", JSONArray(chats.map { it.id })).put("sessionCount", chats.size)
            })))
        }
        app.post("/api/projects/{action}") { ctx ->
            val body = ctx.bodyJson()
            val reply = JSONObject().put("ok", true)
            when (ctx.pathParam("action")) {
                "create" -> reply.put("project_id", state.newProject(body.getString("name"), null))
                "rename" -> state.renameProject(body.getString("project_id"), body.getString("name"))
                "delete" -> state.deleteProject(body.getString("project_id"))
                else -> throw Refusal(404, "No such project action.")
            }
            ctx.reply(reply)
        }
    }

    private fun loggedIn(ctx: Context) = ctx.cookie(COOKIE)?.let { state.logins.containsKey(it) } == true

    private fun mine() = state.chats.values.filter { it.profile == state.activeProfile }.sortedByDescending { it.lastActive }

    private fun row(chat: Chat): JSONObject =
        chat.row().apply { (chat.turn?.out as? Stream)?.let { put("active_stream_id", it.id) } }

    private fun stream(ctx: Context): Stream =
        streams[ctx.queryParam("stream_id").orEmpty()] ?: throw Refusal(404, "No such stream.")

    private fun respond(id: String, answer: JSONObject) {
        (state.ask(id) ?: throw Refusal(404, "This request is no longer open.")).answer.complete(answer)
    }

    /** Secrets have no channel of their own here: they are asked as questions. */
    private fun kind(ask: Ask) = if (ask.method == "approval") "approval" else "clarify"

    /** The newest open request of [kind] in [chat], as the pending endpoints and streams give it. */
    private fun pending(chat: Chat, kind: String): JSONObject {
        val ask = chat.asks.values.lastOrNull { kind(it) == kind } ?: return JSONObject().put("pending", JSONObject.NULL)
        val request = if (kind == "approval") {
            JSONObject().put("approval_id", ask.id).put("command", ask.params.optString("command"))
                .put("description", ask.params.optString("description")).put("choices", ask.params.optJSONArray("choices"))
        } else {
            JSONObject().put("clarify_id", ask.id)
                .put("question", ask.params.optString("question").ifBlank { ask.params.optString("prompt") })
                .put("choices_offered", ask.params.optJSONArray("choices") ?: JSONArray())
        }
        return JSONObject().put("pending", request)
    }

    private fun notify(chat: Chat, kind: String) {
        val payload = pending(chat, kind)
        watchers.forEach { (client, watch) ->
            if (watch == (chat.id to kind)) write(client) { client.sendEvent(kind, payload.toString()) }
        }
    }

    private fun write(client: SseClient, block: () -> Unit) {
        try {
            synchronized(client) { block() }
        } catch (e: Exception) {
            live -= client
        }
    }

    private companion object {
        const val COOKIE = "hermes_webui"
        val OPEN_PATHS = setOf("/api/auth/status", "/api/auth/login")
    }
}
