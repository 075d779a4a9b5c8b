// Stand-in for the agent server's group chats (rooms): the gateway's groups.* methods create a room
// of two to six bots (profiles), list, read its numbered event log, take a message, rename, stop
// and disband it. Each bot a message mentions by its handle (all of them for @all or no mention)
// answers through the agent stand-in, in a session of its own profile, and its reply, failure or
// question (an approval the room answers) lands in the room's log; a failed task waits for a
// retry, which asks that bot the same message again.
package com.obletec.hermex.stub

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class GroupRooms(private val state: StubState) {
    private val rooms = ConcurrentHashMap<String, Room>()
    private val gateway = "gw-${state.installId.take(8)}"

    inner class Room(val id: String, var name: String, val members: List<JSONObject>) {
        val events = mutableListOf<JSONObject>()
        val bots = members.map { Bot(this, it) }
        /** The room's open questions (approvals) to the user, as pending actions. */
        val actions = mutableListOf<JSONObject>()
        var disbandedAt: Double? = null

        fun row() = JSONObject().put("room_id", id).put("name", name).put("members", JSONArray(members))
            .put("authority_gateway_id", gateway).put("latest_seq", events.size).put("disbanded_at", disbandedAt ?: JSONObject.NULL)

        /** Appends an event; seq numbers start at 1. */
        fun add(kind: String, payload: JSONObject, actor: JSONObject, eventId: String? = null): JSONObject = synchronized(this) {
            val seq = events.size + 1
            JSONObject().put("seq", seq).put("room_id", id).put("kind", kind).put("event_id", eventId ?: "$kind:$seq")
                .put("payload", payload).put("actor", actor).put("created_at", now()).also { events += it }
        }
    }

    /** One bot of a room: its session there, where the agent stand-in answers as it. */
    inner class Bot(private val room: Room, val member: JSONObject) : Output {
        val chat = Chat(state.token(), member.getString("profile"), state.workspace.path, null, room.name)
        private val threads = ArrayDeque<String>()
        private val actor = JSONObject().put("id", member.getString("member_id")).put("profile", member.getString("profile"))
            .put("display_name", member.optString("display_name"))
        val task = "task-${chat.id.take(8)}"
        /** The message and thread of this bot's failed task, until it is retried. */
        private var failed: Pair<String, String>? = null

        fun ask(text: String, thread: String) = synchronized(chat) {
            threads.addLast(thread)
            if (chat.turn == null) state.startTurn(chat, text, this) else chat.queue += text
        }

        private fun payload(text: String) = JSONObject().put("member_id", member.getString("member_id")).put("text", text)
            .put("thread_id", synchronized(chat) { threads.removeFirstOrNull().orEmpty() })

        override fun emit(type: String, payload: JSONObject) {
            when {
                type == "message.complete" && payload.optString("status") == "interrupted" -> room.add("turn.cancelled", payload(payload.optString("text")), actor)
                type == "message.complete" -> room.add("message.member", payload(payload.optString("text")), actor)
                type == "error" -> {
                    val event = room.add("turn.failed", payload(payload.optString("message")), actor)
                    synchronized(room) {
                        failed = (chat.turn?.prompt ?: return) to event.getJSONObject("payload").getString("thread_id")
                        room.actions.removeIf { it.getString("task_id") == task && it.getString("kind") == "retry" }
                        room.actions += JSONObject().put("kind", "retry").put("task_id", task)
                            .put("member_id", member.getString("member_id")).put("request_id", "retry-${event.getInt("seq")}")
                            .put("execution_generation", 1)
                    }
                }
            }
        }

        /** Asks this bot its failed task's message again, in the same thread. */
        fun retry() {
            val (text, thread) = synchronized(room) {
                room.actions.removeIf { it.getString("task_id") == task && it.getString("kind") == "retry" }
                failed.also { failed = null }
            } ?: throw Refusal(404, "This task has nothing to retry.")
            ask(text, thread)
        }

        override fun asked(ask: Ask) = synchronized(room) {
            room.actions += JSONObject().put("kind", ask.method).put("task_id", task)
                .put("member_id", member.getString("member_id")).put("request_id", ask.id).put("execution_generation", 1)
                .put("approval", ask.params)
            Unit
        }

        override fun settled(ask: Ask) = synchronized(room) { room.actions.removeIf { it.getString("request_id") == ask.id }; Unit }
    }

    /** The groups.* methods; null for any other method. */
    fun call(method: String, p: JSONObject): JSONObject? = when (method) {
        "groups.capabilities" -> JSONObject().put("driver", true).put("max_log_limit", 200).put("authority_gateway_id", gateway)
            .put("methods", JSONArray(METHODS))
        "groups.list" -> JSONObject().put("rooms", JSONArray(rooms.values.filter { it.disbandedAt == null }.map { it.row() }))
        "groups.create" -> synchronized(rooms) {
            val id = p.getString("room_id")
            // A retried create of the same room answers with the room it made.
            val room = rooms[id] ?: run {
                val members = (0 until p.getJSONArray("members").length()).map { p.getJSONArray("members").getJSONObject(it) }
                if (members.size !in 2..6) throw Refusal(400, "A group has two to six bots.")
                members.firstOrNull { it.optString("profile") !in state.profiles }?.let { throw Refusal(404, "No profile ${it.optString("profile")} on this host.") }
                Room(id, p.optString("name").ifBlank { "Group chat" }, members).also { rooms[id] = it }
            }
            JSONObject().put("room", room.row())
        }
        "groups.state" -> room(p, live = false).let { room ->
            synchronized(room) {
                JSONObject().put("room", room.row()).put("driver_status", JSONObject()
                    .put("working", room.bots.any { it.chat.turn != null }).put("blocked", room.actions.isNotEmpty())
                    .put("counts", JSONObject().put("stopping", 0)).put("pending_actions", JSONArray(room.actions)))
            }
        }
        "groups.log" -> room(p, live = false).let { room ->
            synchronized(room) {
                val since = p.optInt("since_seq", 0)
                val page = room.events.filter { it.getInt("seq") > since }.take(p.optInt("limit", 200).coerceIn(1, 200))
                JSONObject().put("events", JSONArray(page)).put("cursor", page.lastOrNull()?.getInt("seq") ?: since)
                    .put("has_more", (page.lastOrNull()?.getInt("seq") ?: since) < room.events.size)
            }
        }
        "groups.send" -> {
            val room = room(p)
            val clientId = p.getString("event_id")
            val serverId = "user:" + MessageDigest.getInstance("SHA-256").digest(clientId.toByteArray()).joinToString("") { "%02x".format(it) }
            val text = p.getJSONObject("payload").getString("text")
            val thread = p.getJSONObject("payload").optString("thread_id")
            // A retry of a message the room already took answers with that message, and no bot answers twice.
            val known = synchronized(room) { room.events.firstOrNull { it.getString("event_id") == serverId } }
            val event = known ?: room.add("message.user", JSONObject().put("text", text).put("thread_id", thread),
                JSONObject().put("kind", "user").put("id", "user"), serverId)
            if (known == null) {
                val handles = Regex("@([A-Za-z0-9_-]+)").findAll(text).map { it.groupValues[1] }.toSet()
                room.bots.filter { "all" in handles || handles.none { h -> room.bots.any { it.member.optString("handle") == h } } || it.member.optString("handle") in handles }
                    .forEach { it.ask(text, thread) }
            }
            JSONObject().put("accepted", true).put("client_event_id", clientId).put("event", event)
        }
        "groups.approve" -> {
            val room = room(p)
            val ask = room.bots.firstNotNullOfOrNull { it.chat.asks[p.getString("request_id")] } ?: throw Refusal(404, "This request is no longer open.")
            ask.answer.complete(JSONObject().put("choice", p.getString("choice")))
            JSONObject().put("ok", true)
        }
        "groups.retry" -> {
            val room = room(p)
            (room.bots.firstOrNull { it.task == p.getString("task_id") } ?: throw Refusal(404, "No task ${p.getString("task_id")} in this group.")).retry()
            JSONObject().put("ok", true)
        }
        "groups.rename" -> {
            val room = room(p)
            val name = p.getString("name").trim().ifBlank { throw Refusal(400, "A group needs a name.") }
            synchronized(room) {
                if (room.events.none { it.getString("event_id") == "rename:" + p.getString("event_id") }) {
                    room.name = name
                    room.add("room.renamed", JSONObject().put("name", name), JSONObject().put("kind", "user"), "rename:" + p.getString("event_id"))
                }
            }
            JSONObject().put("room", room.row())
        }
        "groups.stop" -> {
            val room = room(p)
            stop(room)
            room.add("room.stop_requested", JSONObject(), JSONObject().put("kind", "user"))
            JSONObject().put("ok", true)
        }
        "groups.disband" -> {
            val room = room(p)
            stop(room)
            room.disbandedAt = now()
            JSONObject().put("tombstone", JSONObject().put("room_id", room.id).put("disbanded_at", room.disbandedAt))
        }
        else -> null
    }

    private fun stop(room: Room) = room.bots.forEach { bot ->
        synchronized(bot.chat) {
            bot.chat.queue.clear()
            bot.chat.turn?.cancelled = true
        }
    }

    /** The room a call names; only a live room takes changes. */
    private fun room(p: JSONObject, live: Boolean = true): Room {
        val room = rooms[p.getString("room_id")] ?: throw Refusal(404, "No group ${p.getString("room_id")} on this host.")
        if (live && room.disbandedAt != null) throw Refusal(409, "This group was disbanded.")
        return room
    }

    private companion object {
        val METHODS = listOf("groups.state", "groups.log", "groups.send", "groups.approve", "groups.retry", "groups.rename", "groups.stop", "groups.disband")
    }
}
