// Stand-in for the self-hosted agent server, which can't be had here. This file starts it on
// loopback, as a direct host or a legacy web UI host, and keeps what both kinds share: sign-in
// state, chat sessions in memory, and a workspace folder on disk for uploads and files.
package com.obletec.hermex.stub

import com.obletec.hermex.data.ServerKind
import io.javalin.Javalin
import io.javalin.http.Context
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

/** A refusal, answered with its status and a `detail` text. */
class Refusal(val code: Int, message: String) : RuntimeException(message)

/** A stand-in started in this process; [url] is its loopback address. */
class RunningStub internal constructor(private val app: Javalin, val state: StubState) {
    val url: String get() = "http://127.0.0.1:${app.port()}"

    fun stop() {
        state.close()
        app.stop()
    }
}

object AgentServerStub {
    /** Starts a host of [kind] (DIRECT or WEBUI); an empty [password] makes an open host. Port 0 takes a free port. */
    fun start(kind: ServerKind, workspace: File, password: String = "", port: Int = 0): RunningStub {
        require(kind != ServerKind.AUTO) { "The stand-in is either a direct or a webui host." }
        workspace.mkdirs()
        val state = StubState(workspace.canonicalFile, password)
        val app = Javalin.create { config ->
            config.showJavalinBanner = false
            config.startupWatcherEnabled = false
            config.http.maxRequestSize = 64L shl 20
            config.http.disableCompression()
        }
        app.exception(Refusal::class.java) { e, ctx -> ctx.status(e.code).reply(JSONObject().put("detail", e.message)) }
        app.exception(JSONException::class.java) { e, ctx -> ctx.status(400).reply(JSONObject().put("detail", e.message)) }
        if (kind == ServerKind.DIRECT) DirectHost(state).register(app) else LegacyHost(state).register(app)
        CronJobs(state).register(app, kind == ServerKind.WEBUI)
        KanbanBoards(state).register(app, if (kind == ServerKind.WEBUI) "/api/kanban" else "/api/plugins/kanban")
        SettingsFeatures(state, kind).register(app)
        app.start("127.0.0.1", port)
        return RunningStub(app, state)
    }

    /** Options: --kind direct|webui, --port N, --workspace FOLDER, --password TEXT (none: an open host). */
    @JvmStatic
    fun main(args: Array<String>) {
        val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
        val kind = when (options["kind"] ?: "direct") {
            "direct" -> ServerKind.DIRECT
            "webui" -> ServerKind.WEBUI
            else -> error("--kind is direct or webui")
        }
        val stub = start(kind, File(options["workspace"] ?: "workspace"), options["password"].orEmpty(),
            options["port"]?.toInt() ?: 8642)
        println("Agent server stand-in (${options["kind"] ?: "direct"}) at ${stub.url}, workspace ${stub.state.workspace}")
        Thread.currentThread().join()
    }
}

internal const val MODEL = "echo-1"
internal const val VERSION = "0.21.3"

internal fun now() = System.currentTimeMillis() / 1000.0

internal fun Context.reply(value: Any) {
    contentType("application/json").result(value.toString())
}

internal fun Context.bodyJson(): JSONObject = body().let { if (it.isBlank()) JSONObject() else JSONObject(it) }

internal fun JSONObject.copy() = JSONObject(toString())

/** One chat session as the host stores it. */
class Chat(val id: String, var profile: String, var cwd: String, var projectId: String?, var title: String = "") {
    var pinned = false
    var archived = false
    var unread = false
    /** A hidden session (a bot's Bot Chat) stays out of the session lists that don't ask for it. */
    var hidden = false
    var model = MODEL
    val created = now()
    @Volatile var lastActive = created
    @Volatile var revision = 0L
    @Volatile var turn: Turn? = null
    val queue = ConcurrentLinkedQueue<String>()
    val asks = ConcurrentHashMap<String, Ask>()
    val config = ConcurrentHashMap<String, String>()
    private val messages = mutableListOf<JSONObject>()

    @Synchronized
    fun add(message: JSONObject) {
        messages += message
        lastActive = now()
    }

    @Synchronized
    fun history(): List<JSONObject> = messages.toList()

    fun row(): JSONObject {
        val history = history()
        return JSONObject().put("id", id).put("profile", profile).put("title", title)
            .put("preview", history.lastOrNull { it.optString("content").isNotBlank() }?.optString("content").orEmpty().take(120))
            .put("message_count", history.size).put("pinned", pinned).put("archived", archived).put("unread", unread)
            .put("running", turn != null).put("cwd", cwd).put("model", model).put("source", "gui")
            .put("created_at", created).put("last_active", lastActive).put("project_id", projectId ?: JSONObject.NULL)
    }
}

class StubState(val workspace: File, val password: String) {
    val epoch = token()
    val installId = token()
    val pageToken = token()
    val chats = ConcurrentHashMap<String, Chat>()
    val phoneBrowser = PhoneBrowserPlugin(this)
    /** Projects named by id; a session's project id adds its project. */
    val projects = ConcurrentHashMap<String, String>()
    /** The folders of projects made on a direct host, by id; a session working inside one belongs to it. */
    val projectFolders = ConcurrentHashMap<String, String>()
    /** Sign-in cookie → user name. */
    val logins = ConcurrentHashMap<String, String>()
    /** Browser sign-in: access token → user, refresh token → user, code → S256 challenge. */
    val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, String>()
    val tickets: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Profile names; tests may add more. */
    val profiles: MutableList<String> = CopyOnWriteArrayList(listOf("default"))
    @Volatile var activeProfile = "default"
    private val counter = AtomicInteger()
    private val pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

    fun token(): String = UUID.randomUUID().toString().replace("-", "")
    fun nextId(prefix: String) = "$prefix-${counter.incrementAndGet()}"

    fun chat(id: String): Chat = chats[id] ?: throw Refusal(404, "No session $id on this host.")

    fun newChat(profile: String, cwd: String?, projectId: String?, title: String = ""): Chat {
        if (profile !in profiles) throw Refusal(404, "No profile $profile on this host.")
        projectId?.let { projects.putIfAbsent(it, it) }
        return Chat(UUID.randomUUID().toString(), profile, cwd?.ifBlank { null } ?: workspace.path, projectId, title)
            .also { chats[it.id] = it }
    }

    /** A new session holding the first [count] messages of [source] (all without a count). */
    fun branch(source: Chat, title: String?, count: Int?): Chat {
        val copy = newChat(source.profile, source.cwd, source.projectId, title ?: source.title)
        source.history().let { if (count != null) it.take(count) else it }.forEach { copy.add(it.copy()) }
        copy.model = source.model
        return copy
    }

    fun ask(id: String): Ask? = chats.values.firstNotNullOfOrNull { it.asks[id] }

    fun profileRow(name: String) = JSONObject().put("name", name).put("display_name", name.replaceFirstChar(Char::uppercase))
        .put("model", MODEL).put("description", "").put("path", workspace.path)

    fun startTurn(chat: Chat, prompt: String, out: Output): Turn = synchronized(chat) {
        if (chat.turn != null) throw Refusal(409, "A turn is already running in this session.")
        Turn(this, chat, prompt, out).also { chat.turn = it; pool.execute(it) }
    }

    /** Ends [turn] and starts the prompt queued behind it, if any. */
    fun turnEnded(turn: Turn) {
        val next = synchronized(turn.chat) {
            turn.chat.turn = null
            turn.chat.queue.poll()
        }
        turn.out.emit("session.info", turn.chat.row().put("stored_session_id", turn.chat.id).put("running", false))
        if (next != null) startTurn(turn.chat, next, turn.out)
    }

    /** A file of the workspace, by a path relative to it or absolute inside it. */
    fun file(path: String): File {
        val file = (if (File(path).isAbsolute) File(path) else File(workspace, path)).canonicalFile
        if (!file.toPath().startsWith(workspace.toPath())) throw Refusal(403, "This path is outside the workspace.")
        if (!file.isFile) throw Refusal(404, "No file $path in the workspace.")
        return file
    }

    /** Saves an upload under the workspace's uploads folder, keeping earlier files of the same name. */
    fun save(name: String, bytes: ByteArray): File {
        val folder = File(workspace, "uploads").apply { mkdirs() }
        val simple = name.substringAfterLast('/').substringAfterLast('\\').ifBlank { "upload" }
        var file = File(folder, simple)
        var n = 1
        while (file.exists()) file = File(folder, "${n++}-$simple")
        file.writeBytes(bytes)
        return file
    }

    /** The type and bytes of a `data:<type>;base64,<data>` URL. */
    fun decode(dataUrl: String): Pair<String, ByteArray> {
        if (!dataUrl.startsWith("data:") || ";base64," !in dataUrl) throw Refusal(400, "Send the file as a base64 data URL.")
        val bytes = try {
            Base64.getDecoder().decode(dataUrl.substringAfter(";base64,"))
        } catch (e: IllegalArgumentException) {
            throw Refusal(400, "The data URL is not valid base64.")
        }
        return dataUrl.substring(5).substringBefore(";base64,") to bytes
    }

    /** Transcription is a plain stand-in: it describes the recording it was sent. */
    fun transcript(size: Long, type: String) = "A recording of $size bytes of ${type.ifBlank { "audio" }}."

    /** Issues the code a finished browser sign-in hands the app, for the PKCE [verifier]. */
    fun browserCode(verifier: String): String = token().also { codes[it] = s256(verifier) }

    /** Tokens for a browser sign-in code and its verifier, or null when they don't match. */
    fun exchangeCode(code: String, verifier: String): JSONObject? =
        codes.remove(code)?.takeIf { it == s256(verifier) }?.let { browserTokens("browser-user") }

    fun refresh(token: String): JSONObject? = refreshTokens.remove(token)?.let { browserTokens(it) }

    private fun browserTokens(user: String): JSONObject {
        val access = token()
        val refresh = token()
        accessTokens[access] = user
        refreshTokens[refresh] = user
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer")
            .put("provider", BROWSER_PROVIDER).put("user_id", user)
    }

    private fun s256(verifier: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    /** Sessions grouped by project: a set project id, else (on direct hosts) an automatic one per working folder. */
    fun projectGroups(profile: String?, automatic: Boolean): Map<String, List<Chat>> {
        val groups = chats.values.filter { profile == null || it.profile == profile }.groupBy {
            it.projectId ?: projectFolders.entries.firstOrNull { (_, path) -> File(it.cwd).startsWith(path) }?.key ?: if (automatic) "auto-" + Integer.toHexString(it.cwd.hashCode()) else ""
        }.filterKeys { it.isNotEmpty() }
        return projects.keys.associateWith { emptyList<Chat>() } + groups
    }

    /** Makes a project named [name], in [folder] (an existing absolute folder) when one is given; its id. */
    fun newProject(name: String, folder: String?): String {
        if (name.isBlank()) throw Refusal(400, "Name the project.")
        if (folder != null && !File(folder).let { it.isAbsolute && it.isDirectory }) throw Refusal(400, "No folder $folder on this host.")
        return nextId("project").also { id -> projects[id] = name; folder?.let { projectFolders[id] = it } }
    }

    fun renameProject(id: String, name: String) {
        if (name.isBlank()) throw Refusal(400, "Name the project.")
        projects.replace(id, name) ?: throw Refusal(404, "No project $id.")
    }

    /** Deletes project [id]; its sessions stay, in no project. */
    fun deleteProject(id: String) {
        projects.remove(id) ?: throw Refusal(404, "No project $id.")
        projectFolders.remove(id)
        chats.values.filter { it.projectId == id }.forEach { it.projectId = null }
    }

    fun close() {
        chats.values.forEach { it.turn?.cancelled = true }
        pool.shutdownNow()
        ticker.shutdownNow()
    }

    companion object {
        const val BROWSER_PROVIDER = "oidc"
    }
}
