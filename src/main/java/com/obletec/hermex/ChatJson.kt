/*
 * Serializes sessions and chat messages to org.json objects with snake_case keys, and parses a
 * JSON array back into messages through Wire.
 */
package com.obletec.hermex

import com.obletec.hermex.data.ChatMessage
import com.obletec.hermex.data.Session
import com.obletec.hermex.data.Wire
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null projectId is written as JSONObject.NULL, so the key stays present as JSON null.
 */
internal fun Session.json(): JSONObject = JSONObject()
    .put("id", id).put("profile", profile).put("title", title).put("preview", preview)
    .put("message_count", messageCount).put("project_id", projectId ?: JSONObject.NULL)
    .put("pinned", pinned).put("archived", archived).put("running", running)
    .put("cwd", cwd).put("last_active", lastActive).put("model", model).put("unread", unread)

internal fun ChatMessage.json(): JSONObject {
    val out = JSONObject().put("id", id).put("role", role).put("text", text)
        .put("thinking", thinking).put("timestamp", timestamp ?: JSONObject.NULL)
    // Always written, empty when there are no tools; each call nests name and arguments under
    // "function".
    val calls = JSONArray()
    tools.forEach { call ->
        calls.put(JSONObject().put("id", call.id).put("function", JSONObject().put("name", call.name).put("arguments", call.arguments)))
    }
    return out.put("tool_calls", calls)
}

/**
 * Each entry gets its array index, and entries Wire.message turns into null are skipped.
 */
internal fun parseMessages(array: JSONArray): List<ChatMessage> =
    Wire.objects(array).mapIndexedNotNull { index, value -> Wire.message(value, index) }
