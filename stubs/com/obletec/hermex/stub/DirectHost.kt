// Stand-in for the self-hosted agent server's direct host (its dashboard): status and sign-in
// (open host page token, password, browser tokens), REST for sessions, uploads, transcription and
// downloads, and the JSON-RPC gateway WebSocket at /api/ws with events numbered per session.
package com.obletec.hermex.stub

import io.javalin.Javalin
import io.javalin.http.Context
import io.javalin.websocket.WsContext
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class DirectHost(private val state: StubState) {
    private val sockets = ConcurrentHashMap<String, WsContext>()
    private val runtimes = ConcurrentHashMap<String, Runtime>()
    private val bots = BotProfiles(state)
    private val rooms = GroupRooms(state)

    /** A live session on the gateway: its runtime id tags its events, numbered from 1. */
    inner class Runtime(val id: String, val chat: Chat) : Output {
        private val log = ArrayDeque<JSONObject>()
        private var seq = 0

        @Synchronized
        override fun emit(type: String, payload: JSONObject) {
            val event = JSONObject().put("type", type).put("session_id", id).put("seq", ++seq).put("payload", payload)
            log.addLast(event)
            if (log.size > LOG_SIZE) log.removeFirst()
            broadcast(JSONObject().put("jsonrpc", "2.0").put("method", "event").put("params", event))
        }

        override fun asked(ask: Ask) = broadcast(request(ask))

        override fun settled(ask: Ask) = emit("request.cancel", JSONObject().put("id", ask.id))

        fun request(ask: Ask): JSONObject = JSONObject().put("jsonrpc", "2.0").put("id", ask.id).put("method", ask.method)
            .put("params", ask.params.copy().put("session_id", id).put("request_id", ask.id))

        @Synchronized
        fun since(lastSeen: Int): JSONObject = JSONObject()
            .put("events", JSONArray(log.filter { it.getInt("seq") > lastSeen }))
            .put("latest_seq", seq).put("epoch", state.epoch)
            .put("truncated", log.isNotEmpty() && log.first().getInt("seq") > lastSeen + 1)

        fun info(): JSONObject = JSONObject().put("stored_session_id", chat.id).put("title", chat.title)
            .put("cwd", chat.cwd).put("model", chat.model).put("running", chat.turn != null)
            .put("reasoning_effort", setting("reasoning")).put("fast", setting("fast") == "fast")
            .put("yolo", setting("yolo") == "1").put("approval_mode", if (setting("yolo") == "1") "off" else "manual")

        fun setting(key: String) = chat.config[key] ?: DEFAULTS[key].orEmpty()

        fun snapshot(): JSONObject {
            val turn = chat.turn
            return JSONObject().put("session_id", id).put("stored_session_id", chat.id).put("info", info())
                .put("running", turn != null)
                .put("inflight", turn?.let {
                    JSONObject().put("user", it.prompt).put("assistant", it.reply.toString()).put("started_at", it.started)
                } ?: JSONObject.NULL)
                .put("open_requests", JSONArray(chat.asks.values.map { request(it) }))
                .put("queued", if (chat.queue.isEmpty()) JSONObject.NULL else JSONObject().put("user", chat.queue.joinToString("\n\n")))
        }
    }

    fun register(app: Javalin) {
        app.beforeMatched("/api/*") { ctx -> if (ctx.path() !in OPEN_PATHS) identity(ctx) }
        app.get("/api/status") { ctx ->
            val locked = state.password.isNotEmpty()
            ctx.reply(JSONObject().put("auth_required", locked).put("version", VERSION).put("install_id", state.installId)
                .put("auth_providers", JSONArray(if (locked) listOf("basic") else emptyList()))
                .put("auth_flows", JSONArray(if (locked) listOf("native_pkce") else emptyList())))
        }
        app.get("/") { ctx ->
            val token = if (state.password.isEmpty()) "window.__HERMES_SESSION_TOKEN__ = \"${state.pageToken}\";" else ""
            ctx.html("<!doctype html><html><head><script>$token</script></head><body>Agent server stand-in</body></html>")
        }
        app.post("/auth/password-login") { ctx ->
            val body = ctx.bodyJson()
            if (body.optString("provider") != "basic") throw Refusal(400, "Only the basic provider signs in with a password.")
            if (state.password.isEmpty() || body.optString("password") != state.password) {
                throw Refusal(401, "Wrong user name or password.")
            }
            val cookie = state.token()
            state.logins[cookie] = body.optString("username").ifBlank { "admin" }
            ctx.cookie(COOKIE, cookie)
            ctx.reply(JSONObject().put("ok", true).put("user_id", state.logins[cookie]))
        }
        app.post("/auth/native/token") { ctx ->
            val body = ctx.bodyJson()
            ctx.reply(state.exchangeCode(body.optString("code"), body.optString("code_verifier"))
                ?: throw Refusal(401, "This sign-in code is not valid."))
        }
        app.post("/auth/native/refresh") { ctx ->
            ctx.reply(state.refresh(ctx.bodyJson().optString("refresh_token")) ?: throw Refusal(401, "Sign in again."))
        }
        app.get("/api/auth/me") { ctx ->
            val (provider, user) = identity(ctx)
            ctx.reply(JSONObject().put("provider", provider).put("user_id", user))
        }
        app.post("/api/auth/ws-ticket") { ctx -> ctx.reply(JSONObject().put("ticket", state.token().also { state.tickets += it })) }
        app.get("/api/profiles/active") { ctx -> ctx.reply(JSONObject().put("current", state.activeProfile)) }
        sessions(app)
        state.phoneBrowser.register(app)
        files(app)
        WorkspaceFiles(state).direct(app)
        app.wsBeforeUpgrade("/api/ws") { ctx ->
            val ticket = ctx.header("Sec-WebSocket-Protocol").orEmpty().split(',').map { it.trim() }
                .firstOrNull { it.startsWith(TICKET) }?.removePrefix(TICKET)
            val allowed = if (ticket != null) state.tickets.remove(ticket)
            else state.password.isEmpty() && ctx.queryParam("token") == state.pageToken
            if (!allowed) throw Refusal(401, "The gateway needs a session token or a ticket.")
        }
        app.ws("/api/ws") { ws ->
            ws.onConnect { ctx ->
                sockets[ctx.sessionId()] = ctx
                send(ctx, JSONObject().put("jsonrpc", "2.0").put("method", "event").put("params", JSONObject()
                    .put("type", "gateway.ready").put("payload", JSONObject().put("replay_epoch", state.epoch))))
            }
            ws.onMessage { ctx ->
                val frame = JSONObject(ctx.message())
                val id = frame.opt("id") ?: return@onMessage
                val reply = JSONObject().put("jsonrpc", "2.0").put("id", id)
                try {
                    reply.put("result", call(frame.optString("method"), frame.optJSONObject("params") ?: JSONObject()))
                } catch (e: Refusal) {
                    reply.put("error", JSONObject().put("code", e.code).put("message", e.message))
                } catch (e: Exception) {
                    reply.put("error", JSONObject().put("code", -32602).put("message", e.message ?: "Invalid params."))
                }
                sockets[ctx.sessionId()]?.let { send(it, reply) }
            }
            ws.onClose { ctx -> sockets.remove(ctx.sessionId()) }
            ws.onError { ctx -> sockets.remove(ctx.sessionId()) }
        }
    }

    /** The signed-in provider and user of a request; an open host takes its page token. */
    private fun identity(ctx: Context): Pair<String, String> {
        if (state.password.isEmpty()) {
            if (ctx.header("X-Hermes-Session-Token") == state.pageToken) return "open" to "owner"
        } else {
            ctx.cookie(COOKIE)?.let { state.logins[it] }?.let { return "basic" to it }
            ctx.header("Authorization")?.removePrefix("Bearer ")?.let { state.accessTokens[it] }
                ?.let { return StubState.BROWSER_PROVIDER to it }
        }
        throw Refusal(401, "Sign in first.")
    }

    private fun sessions(app: Javalin) {
        app.get("/api/sessions") { ctx ->
            val archived = ctx.queryParam("archived")
            val excluded = ctx.queryParam("exclude_sources").orEmpty().split(',')
            val minimum = ctx.queryParam("min_messages")?.toIntOrNull() ?: 0
            val rows = state.chats.values.filter {
                it.profile == profile(ctx) && !it.hidden && "gui" !in excluded && it.history().size >= minimum &&
                    when (archived) { "only" -> it.archived; "include" -> true; else -> !it.archived }
            }.sortedByDescending { it.lastActive }
            val offset = ctx.queryParam("offset")?.toIntOrNull() ?: 0
            val limit = ctx.queryParam("limit")?.toIntOrNull() ?: 100
            ctx.reply(JSONObject().put("sessions", JSONArray(rows.drop(offset).take(limit).map { it.row() })).put("total", rows.size))
        }
        app.get("/api/sessions/search") { ctx ->
            val query = ctx.queryParam("q").orEmpty()
            val results = state.chats.values.filter { it.profile == profile(ctx) && !it.hidden }.sortedByDescending { it.lastActive }.mapNotNull { chat ->
                val row = chat.row().put("session_id", chat.id).put("session_started", chat.created)
                if (chat.title.contains(query, true)) return@mapNotNull row.put("role", "").put("snippet", "")
                val hit = chat.history().firstOrNull { it.optString("content").contains(query, true) } ?: return@mapNotNull null
                val content = hit.optString("content")
                val at = content.indexOf(query, ignoreCase = true)
                row.put("role", hit.optString("role")).put("snippet", content.substring(maxOf(0, at - 40), at) +
                    ">>>" + content.substring(at, at + query.length) + "<<<" + content.substring(at + query.length).take(40))
            }
            ctx.reply(JSONObject().put("results", JSONArray(results.take(ctx.queryParam("limit")?.toIntOrNull() ?: 50))))
        }
        app.get("/api/sessions/{id}") { ctx -> ctx.reply(chat(ctx).row()) }
        app.patch("/api/sessions/{id}") { ctx ->
            val body = ctx.bodyJson()
            val chat = chat(ctx, body.optString("profile", "default"))
            synchronized(chat) {
                if (body.has("expected_revision") && body.getLong("expected_revision") != chat.revision) {
                    throw Refusal(409, "This session changed since it was read.")
                }
                if (body.has("title")) chat.title = body.getString("title")
                if (body.has("pinned")) chat.pinned = body.getBoolean("pinned")
                if (body.has("archived")) chat.archived = body.getBoolean("archived")
                if (body.has("unread")) chat.unread = body.getBoolean("unread")
                chat.revision++
            }
            ctx.reply(chat.row())
        }
        app.get("/api/sessions/{id}/messages") { ctx ->
            val history = chat(ctx).history()
            val offset = ctx.queryParam("offset")?.toIntOrNull() ?: 0
            val limit = ctx.queryParam("limit")?.toIntOrNull() ?: 100
            val page = if (ctx.queryParam("order") == "latest") {
                val end = (history.size - offset).coerceAtLeast(0)
                history.subList((end - limit).coerceAtLeast(0), end)
            } else history.drop(offset).take(limit)
            ctx.reply(JSONObject().put("messages", JSONArray(page))
                .put("pagination", JSONObject().put("returned", page.size).put("total", history.size)))
        }
        app.get("/api/sessions/{id}/mutation-snapshot") { ctx ->
            val chat = chat(ctx)
            ctx.reply(JSONObject().put("session_id", chat.id).put("runtime_revision", chat.revision))
        }
    }

    private fun files(app: Javalin) {
        app.post("/api/chat/image-upload") { ctx ->
            val body = ctx.bodyJson()
            val (type, bytes) = state.decode(body.getString("data_url"))
            if (!type.startsWith("image/")) throw Refusal(400, "Only images go through this upload.")
            ctx.reply(JSONObject().put("path", state.save(body.optString("filename"), bytes).path))
        }
        app.post("/api/audio/transcribe") { ctx ->
            val body = ctx.bodyJson()
            val (type, bytes) = state.decode(body.getString("data_url"))
            ctx.reply(JSONObject().put("ok", true)
                .put("transcript", state.transcript(bytes.size.toLong(), body.optString("mime_type").ifBlank { type })))
        }
        app.get("/api/fs/download") { ctx ->
            ctx.contentType("application/octet-stream").result(state.file(ctx.queryParam("path").orEmpty()).readBytes())
        }
    }

    private fun profile(ctx: Context) = ctx.queryParam("profile") ?: "default"

    private fun chat(ctx: Context, profile: String = profile(ctx)): Chat =
        state.chat(ctx.pathParam("id")).takeIf { it.profile == profile } ?: throw Refusal(404, "No such session in this profile.")

    private fun runtime(params: JSONObject): Runtime =
        runtimes[params.optString("session_id")] ?: throw Refusal(404, "No live session ${params.optString("session_id")}.")

    private fun runtimeOf(chat: Chat): Runtime = synchronized(runtimes) {
        runtimes.values.firstOrNull { it.chat === chat } ?: Runtime(state.nextId("rt"), chat).also { runtimes[it.id] = it }
    }

    private fun answer(id: String, result: JSONObject): JSONObject {
        val ask = state.ask(id) ?: return JSONObject().put("status", "expired")
        ask.answer.complete(result)
        return JSONObject().put("status", "ok").put("remaining", JSONArray())
    }

    /** The gateway's JSON-RPC methods. */
    private fun call(method: String, p: JSONObject): JSONObject = when (method) {
        "gateway.ping", "client.capabilities" -> JSONObject().put("ok", true)
        "profiles.list" -> JSONObject().put("profiles", JSONArray(state.profiles.map { name ->
            bots.row(name).apply {
                if (p.optBoolean("include_sessions")) put("session_count", state.chats.values.count { it.profile == name })
            }
        }))
        "session.list" -> JSONObject().put("sessions", JSONArray(state.chats.values.filter {
            it.profile == p.optString("profile", "default") && (!p.has("title") || it.title == p.getString("title")) &&
                (!it.hidden || p.optBoolean("include_hidden"))
        }.map { it.row() }))
        "session.create" -> {
            val chat = state.newChat(p.optString("profile", "default"), p.optString("cwd"), null, p.optString("title"))
            chat.hidden = p.optBoolean("hidden")
            val runtime = runtimeOf(chat)
            JSONObject().put("session_id", runtime.id).put("stored_session_id", chat.id).put("info", runtime.info())
        }
        "session.resume" -> {
            val id = p.getString("session_id")
            (runtimes[id] ?: runtimeOf(state.chat(id))).snapshot()
        }
        "session.events.since" -> runtime(p).since(p.optInt("last_seen", 0))
        "session.branch" -> {
            val source = runtime(p).chat
            val branch = state.branch(source, p.optString("name").ifBlank { null }, if (p.has("count")) p.getInt("count") else null)
            JSONObject().put("stored_session_id", branch.id).put("title", branch.title)
                .put("message_count", branch.history().size).put("info", JSONObject().put("stored_session_id", branch.id))
        }
        "session.title" -> JSONObject().put("title", runtime(p).chat.apply { title = p.getString("title") }.title)
        "session.close" -> {
            runtimes.remove(p.getString("session_id"))?.chat?.turn?.cancelled = true
            JSONObject().put("ok", true)
        }
        "session.delete" -> {
            val chat = state.chat(p.getString("session_id"))
            if (chat.turn != null) throw Refusal(4023, "Stop this session before deleting it.")
            runtimes.values.removeIf { it.chat === chat }
            state.chats.remove(chat.id)
            JSONObject().put("ok", true)
        }
        "prompt.submit" -> {
            val runtime = runtime(p)
            val text = p.getString("text").ifBlank { throw Refusal(-32602, "The prompt is empty.") }
            val status = synchronized(runtime.chat) {
                if (runtime.chat.turn == null) "streaming".also { state.startTurn(runtime.chat, text, runtime) }
                else if (p.optBoolean("queued")) "queued".also { runtime.chat.queue += text }
                else throw Refusal(4009, "A turn is already running.")
            }
            JSONObject().put("status", status)
        }
        "session.interrupt" -> {
            val chat = runtime(p).chat
            chat.queue.clear()
            JSONObject().put("status", if (chat.turn?.apply { cancelled = true } != null) "interrupted" else "idle")
        }
        "session.steer" -> {
            val turn = runtime(p).chat.turn
            turn?.steers?.add(p.getString("text"))
            JSONObject().put("status", if (turn != null) "queued" else "idle")
        }
        "approval.respond" -> answer(p.getString("request_id"), JSONObject().put("choice", p.getString("choice")))
        "request.answer" -> answer(p.getString("id"), p.optJSONObject("result") ?: JSONObject())
        "clarify.lock" -> answer(p.getString("request_id"), JSONObject().put("answer", p.opt("answer") ?: JSONObject.NULL))
        "file.attach" -> {
            runtime(p)
            val file = state.save(p.getString("name"), state.decode(p.getString("data_url")).second)
            JSONObject().put("path", file.path).put("ref_text", "@file:${file.path}")
        }
        "projects.tree" -> JSONObject().put("projects", JSONArray(
            state.projectGroups(p.optString("profile", "default"), true).map { (id, chats) -> project(id, chats) }))
        "projects.project_sessions" -> {
            val id = p.getString("project_id")
            val chats = state.projectGroups(p.optString("profile", "default"), true)[id]
                ?: throw Refusal(404, "No project $id.")
            JSONObject().put("project", project(id, chats).put("repos", JSONArray().put(JSONObject()
                .put("path", chats.firstOrNull()?.cwd.orEmpty())
                .put("groups", JSONArray().put(JSONObject().put("sessions", JSONArray(chats.map { it.row() })))))))
        }
        "projects.create" -> JSONObject().put("project", project(state.newProject(p.getString("label"), p.getString("path")), emptyList()))
        "projects.rename" -> {
            state.renameProject(p.getString("id"), p.getString("label"))
            JSONObject().put("ok", true)
        }
        "projects.delete" -> {
            state.deleteProject(p.getString("id"))
            JSONObject().put("ok", true)
        }
        "session.workspace.move" -> {
            val chat = state.chat(p.getString("session_key"))
            val cwd = p.getString("cwd")
            if (!java.io.File(cwd).let { it.isAbsolute && it.isDirectory }) throw Refusal(400, "No folder $cwd on this host.")
            chat.cwd = cwd
            chat.projectId = null
            JSONObject().put("ok", true).put("session", chat.row())
        }
        "config.get" -> {
            val key = p.getString("key")
            JSONObject().put("key", key).put("value", runtime(p).setting(key))
        }
        "config.set" -> {
            val chat = runtime(p).chat
            val key = p.getString("key")
            var value = p.getString("value")
            when (key) {
                "model" -> value = value.substringBefore(" --").also { chat.model = it }
                "yolo" -> value = if (value == "on" || value == "1") "1" else "0"
            }
            chat.config[key] = value
            JSONObject().put("key", key).put("value", value).put("scope", "session").put("confirm_required", false)
        }
        "model.options" -> {
            val model = runtimes[p.optString("session_id")]?.chat?.model ?: MODEL
            JSONObject().put("model", model).put("provider", "stand-in").put("providers", JSONArray().put(JSONObject()
                .put("slug", "stand-in").put("name", "Stand-in").put("is_current", true)
                .put("models", JSONArray(listOf(MODEL)))
                .put("capabilities", JSONObject().put(model, JSONObject().put("reasoning", true).put("fast", true)))))
        }
        else -> bots.call(method, p) ?: rooms.call(method, p) ?: throw Refusal(-32601, "Method not found: $method")
    }

    private fun project(id: String, chats: List<Chat>): JSONObject {
        val automatic = id.startsWith("auto-")
        val path = if (automatic) chats.first().cwd else state.projectFolders[id].orEmpty()
        return JSONObject().put("id", id).put("label", if (automatic) java.io.File(path).name else state.projects[id] ?: id)
            .put("path", path).put("isAuto", automatic)
            .put("sessionIds", JSONArray(chats.map { it.id })).put("sessionCount", chats.size)
    }

    private fun broadcast(frame: JSONObject) = sockets.values.forEach { send(it, frame) }

    private fun send(ctx: WsContext, frame: JSONObject) {
        try {
            synchronized(ctx) { ctx.send(frame.toString()) }
        } catch (e: Exception) {
            sockets.remove(ctx.sessionId())
        }
    }

    private companion object {
        const val COOKIE = "hermes_session"
        const val TICKET = "hermes-gateway-ticket."
        const val LOG_SIZE = 2000
        val OPEN_PATHS = setOf("/api/status", "/api/ws")
        val DEFAULTS = mapOf("reasoning" to "medium", "fast" to "normal", "yolo" to "0")
    }
}
