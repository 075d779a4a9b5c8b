// Stand-in for the agent server's Kanban boards: boards of Cards (tasks) kept in memory, with
// comments, status moves (block and unblock on the legacy web UI), and a dispatcher that promotes
// Cards to do and hands each ready, assigned Card to a worker: the agent stand-in runs the Card
// as a prompt under the assignee's profile, and its reply is the worker log. A direct host serves
// the boards under /api/plugins/kanban, the legacy web UI under /api/kanban.
package com.obletec.hermex.stub

import io.javalin.Javalin
import io.javalin.http.Context
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class KanbanBoards(private val state: StubState) {
    class Card(val row: JSONObject) {
        val comments = mutableListOf<JSONObject>()
        val log = StringBuffer()
    }

    /** Board name → its Cards by id; "default" always exists. */
    private val boards = ConcurrentHashMap<String, MutableMap<String, Card>>().apply { put(DEFAULT, ConcurrentHashMap()) }
    private val keys = ConcurrentHashMap<String, Card>()

    fun register(app: Javalin, base: String) {
        app.get("$base/board") { ctx ->
            val archived = ctx.queryParam("include_archived") == "true"
            val cards = board(ctx).values.map { synchronized(it) { row(it) } }.sortedWith(compareBy({ it.optInt("priority") }, { it.optDouble("created_at") }))
            ctx.reply(JSONObject().put("board", name(ctx)).put("boards", JSONArray(boards.keys.sorted())).put("read_only", false)
                .put("columns", JSONArray(STATUSES.filter { archived || it != "archived" }.map { status ->
                    JSONObject().put("status", status).put("name", status.replaceFirstChar(Char::uppercase))
                        .put("tasks", JSONArray(cards.filter { it.optString("status") == status }))
                })))
        }
        app.post("$base/tasks") { ctx ->
            val body = ctx.bodyJson()
            val key = body.optString("idempotency_key").takeIf { it.isNotBlank() }?.let { name(ctx) + "/" + it }
            val card = key?.let { keys[it] } ?: Card(JSONObject().put("id", state.nextId("t")).put("status", "todo").put("priority", 2)
                .put("assignee", "").put("created_at", now())).also { card ->
                edit(card, body)
                board(ctx)[card.row.getString("id")] = card
                key?.let { keys[it] = card }
            }
            ctx.reply(JSONObject().put("task", synchronized(card) { row(card) }))
        }
        app.get("$base/tasks/{id}") { ctx ->
            val card = card(ctx)
            synchronized(card) { ctx.reply(JSONObject().put("task", row(card)).put("comments", JSONArray(card.comments))) }
        }
        app.patch("$base/tasks/{id}") { ctx -> ctx.reply(JSONObject().put("task", card(ctx).let { edit(it, ctx.bodyJson()); synchronized(it) { row(it) } })) }
        app.post("$base/tasks/{id}/comments") { ctx ->
            val text = ctx.bodyJson().optString("body").trim().ifEmpty { throw Refusal(400, "A comment needs some text.") }
            val comment = JSONObject().put("id", state.nextId("c")).put("author", "user").put("body", text).put("created_at", now())
            card(ctx).let { synchronized(it) { it.comments += comment } }
            ctx.reply(JSONObject().put("comment", comment))
        }
        app.get("$base/tasks/{id}/log") { ctx ->
            val log = card(ctx).log.toString()
            val tail = ctx.queryParam("tail")?.toIntOrNull() ?: log.length
            ctx.reply(JSONObject().put("exists", log.isNotEmpty()).put("content", log.takeLast(tail)))
        }
        app.post("$base/tasks/{id}/block") { ctx -> ctx.reply(JSONObject().put("task", card(ctx).let { edit(it, JSONObject().put("status", "blocked")); row(it) })) }
        app.post("$base/tasks/{id}/unblock") { ctx -> ctx.reply(JSONObject().put("task", card(ctx).let { edit(it, JSONObject().put("status", "ready")); row(it) })) }
        app.post("$base/dispatch") { ctx -> ctx.reply(dispatch(board(ctx), ctx.queryParam("dry_run") == "true", ctx.queryParam("max")?.toIntOrNull() ?: 8)) }
    }

    private fun name(ctx: Context) = ctx.queryParam("board").orEmpty().ifBlank { DEFAULT }

    private fun board(ctx: Context): MutableMap<String, Card> = boards[name(ctx)] ?: throw Refusal(404, "No board ${name(ctx)} on this host.")

    private fun card(ctx: Context): Card = board(ctx)[ctx.pathParam("id")] ?: throw Refusal(404, "No Card ${ctx.pathParam("id")} on this board.")

    private fun row(card: Card) = JSONObject(card.row.toString()).put("comment_count", card.comments.size)

    private fun edit(card: Card, fields: JSONObject) = synchronized(card) {
        if (fields.has("status") && fields.optString("status") !in STATUSES) throw Refusal(400, "Unknown status ${fields.optString("status")}.")
        if (fields.has("priority") && fields.optInt("priority", -1) !in 0..3) throw Refusal(400, "Priority runs from 0 to 3.")
        for (key in listOf("title", "body", "priority", "assignee", "status")) if (fields.has(key)) card.row.put(key, fields.get(key))
        if (card.row.optString("title").isBlank()) throw Refusal(400, "A Card needs a title.")
    }

    /** Promotes Cards to do, then starts a worker for up to [max] ready Cards with an assignee that is a profile here. A dry run changes nothing. */
    private fun dispatch(cards: Map<String, Card>, dryRun: Boolean, max: Int): JSONObject {
        val promoted = JSONArray(); val spawned = JSONArray(); val unassigned = JSONArray(); val nonspawnable = JSONArray()
        for (card in cards.values.sortedBy { it.row.optDouble("created_at") }) synchronized(card) {
            val id = card.row.getString("id")
            var status = card.row.optString("status")
            if (status == "todo") {
                promoted.put(id)
                status = "ready"
                if (!dryRun) card.row.put("status", status)
            }
            if (status != "ready") return@synchronized
            val assignee = card.row.optString("assignee")
            when {
                assignee.isBlank() -> unassigned.put(id)
                assignee !in state.profiles -> nonspawnable.put(id)
                spawned.length() < max -> {
                    spawned.put(id)
                    if (!dryRun) work(card, assignee)
                }
            }
        }
        return JSONObject().put("dry_run", dryRun).put("promoted", promoted).put("spawned", spawned)
            .put("skipped_unassigned", unassigned).put("skipped_nonspawnable", nonspawnable)
    }

    /** A worker: the agent stand-in runs the Card; its reply goes to the log and the Card is done (blocked on a failure). */
    private fun work(card: Card, profile: String) {
        card.row.put("status", "running")
        card.log.append("Worker started under profile $profile.\n")
        val prompt = listOf(card.row.optString("title"), card.row.optString("body")).filter { it.isNotBlank() }.joinToString("\n\n")
        state.startTurn(Chat(state.token(), profile, state.workspace.path, null, card.row.optString("title")), prompt, unattended { reply, error ->
            card.log.append(reply ?: error).append('\n')
            synchronized(card) { card.row.put("status", if (reply != null) "done" else "blocked") }
        })
    }

    private companion object {
        const val DEFAULT = "default"
        val STATUSES = listOf("todo", "ready", "running", "blocked", "done", "archived")
    }
}
