/*
 * Turns loosely shaped JSON rows into Session, Profile and ChatMessage values, accepting alternate
 * key names, mixed value types and absent fields. The small readers text, bool, objects and
 * content do the lenient parsing, and session, profile and message build records from them. Each
 * builder returns null when a row lacks its identifying value, so callers can drop bad rows with
 * mapNotNull.
 */
package com.obletec.hermex.data

import org.json.JSONArray
import org.json.JSONObject

object Wire {
    /**
     * Returns the first key holding a String or Number, so {"session_id": 42} gives "42". A
     * present empty string also counts as found and stops the search; later keys are not tried.
     */
    fun text(json: JSONObject, vararg keys: String): String {
        for (key in keys) {
            val value = json.opt(key)
            val found = when (value) { is String -> value; is Number -> value.toString(); else -> null }
            if (found != null) return found
        }
        return ""
    }

    /**
     * Numbers are truncated to Int first, so 0.5 reads as false; only "1" or "true" in any case
     * counts for strings.
     */
    fun bool(json: JSONObject, key: String): Boolean = when (val value = json.opt(key)) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value == "1" || value.equals("true", true)
        else -> false
    }

    fun objects(array: JSONArray?): List<JSONObject> {
        if (array == null) return emptyList()
        // optJSONObject yields null for non-object entries, and mapNotNull drops them, so mixed
        // arrays keep only their objects.
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    fun session(row: JSONObject, profile: String = "default"): Session? {
        // The ifBlank lambda returns from session itself, so a row without either id key yields
        // null.
        val id = text(row, "id", "session_id").ifBlank { return null }
        // A session counts as running when flagged, or when either stream id is present.
        return Session(
            id = id,
            profile = text(row, "profile", "profile_name").ifBlank { profile },
            title = text(row, "title"),
            preview = text(row, "preview", "last_message"),
            messageCount = row.optInt("message_count", 0),
            pinned = bool(row, "pinned"),
            archived = bool(row, "archived"),
            running = bool(row, "running") || text(row, "active_stream_id", "pending_stream_id").isNotBlank(),
            cwd = text(row, "cwd", "workspace"),
            // Falls back through the older timestamp fields; non-finite values become 0.
            lastActive = row.optDouble("last_active",
                row.optDouble("last_message_at",
                row.optDouble("started_at",
                row.optDouble("created_at", 0.0)))).takeIf { it.isFinite() } ?: 0.0,
            model = text(row, "model"),
            unread = bool(row, "unread"),
            projectId = text(row, "project_id").ifBlank { null },
        )
    }

    fun profile(row: JSONObject): Profile? {
        val name = text(row, "name", "id").ifBlank { return null }
        // App-specific overrides stored under ui_meta take precedence for title and color.
        val ui = row.optJSONObject("ui_meta")?.optJSONObject("hermes-bots")
        // Display name comes from the ui_meta title, then display_name, then the bare name.
        return Profile(
            id = name,
            name = name,
            displayName = ui?.let { text(it, "title").ifBlank { null } } ?: text(row, "display_name").ifBlank { name },
            description = text(row, "description"),
            model = text(row, "model"),
            color = ui?.let { text(it, "color") }.orEmpty(),
        )
    }

    /**
     * For ["a", {"text":"b"}, {"type":"x"}] this gives "a\nb"; object parts with empty text are
     * skipped.
     */
    fun content(value: Any?): String = when (value) {
        is String -> value
        is JSONArray -> (0 until value.length()).mapNotNull { i ->
            when (val part = value.opt(i)) {
                is String -> part
                is JSONObject -> text(part, "text").takeIf { it.isNotEmpty() }
                else -> null
            }
        }.joinToString("\n")
        else -> ""
    }

    fun message(row: JSONObject, index: Int): ChatMessage? {
        val role = text(row, "role").ifBlank { "assistant" }
        val body = text(row, "text").ifBlank { content(row.opt("content")) }
        val tools = objects(row.optJSONArray("tool_calls")).mapIndexed { i, tc ->
            val fn = tc.optJSONObject("function") ?: tc
            // Calls without an id get one from the message and call positions, e.g. "tool-3-0".
            ToolCall(text(tc, "id", "tool_call_id").ifBlank { "tool-$index-$i" },
                text(fn, "name"), text(fn, "arguments", "args"))
        }
        // Tool-role rows are kept even when empty; other rows need text or tool calls.
        if (body.isBlank() && tools.isEmpty() && role != "tool") return null
        return ChatMessage(
            id = text(row, "row_id", "message_id", "id").ifBlank { "history-$index" },
            role = role,
            text = body,
            thinking = text(row, "reasoning", "thinking", "reasoning_content"),
            tools = tools,
            timestamp = row.optDouble("timestamp", Double.NaN).takeIf { it.isFinite() },
        )
    }
}
