/*
 * Creates a group for a room from the selected bot profiles, publishing busy and error state while
 * it runs and calling onCreated only once the host's reply matches what was requested. The request
 * body is built once and stored in frozen, so later calls resend it unchanged while frozen stays
 * set. If the create call fails, the room's current group state is used as the reply instead.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun createRoomGroup(
    roomId: String,
    client: HermesClient,
    caps: JSONObject,
    onCreated: (String) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    frozen: MutableState<JSONObject?>,
    name: MutableState<String>,
    profiles: MutableState<List<JSONObject>>,
    selected: MutableState<Set<String>>,
) {
    // The finally block resets busy on every exit path, and the previous error is cleared first.
    busy.value = true
    error.value = null
    try {
        // The stored body is reused as-is and is not rebuilt from the current name or selection.
        val body = frozen.value ?: run {
            val members = JSONArray()
            // Each selected profile's name is used as its member_id, profile and handle.
            profiles.value.filter { it.text("name") in selected.value }.forEach { bot ->
                val name = bot.text("name")
                members.put(body("member_id" to name, "profile" to name, "handle" to name).apply {
                    if (bot.text("display_name").isNotBlank()) put("display_name", bot.text("display_name"))
                })
            }
            body(
                "room_id" to roomId,
                "name" to name.value.trim(),
                "members" to members,
            ).also { frozen.value = it }
        }
        // When the create call fails, fall back to the group's current state; rethrow the original failure if that is unavailable too.
        val response = try {
            client.call("groups.create", body)
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so it never triggers the state fallback.
            throw cancelled
        } catch (failure: Exception) {
            runCatching { client.call("groups.state", body("room_id" to roomId)) }
                .getOrNull()
                ?: throw failure
        }
        val room = response.optJSONObject("room")
            ?: error("The host did not confirm the new group.")
        val confirmed = room.rows("members").map { it.text("member_id") }.toSet()
        // The member set must equal the selection exactly, so a selection of {a, b} with a
        // confirmed set of {a} is rejected. A disbanded_at field blocks the result only when it is
        // present and non-null.
        if (
            room.text("room_id") != roomId ||
            confirmed != selected.value ||
            room.text("authority_gateway_id") != caps.text("authority_gateway_id") ||
            (room.has("disbanded_at") && !room.isNull("disbanded_at"))
        ) error("The host did not confirm the expected group. Refresh before trying again.")
        onCreated(roomId)
    } catch (failure: Exception) {
        // Any failure, including a rejected confirmation, is passed to the error state through
        // failure().
        error.value = failure.failure()
    } finally {
        busy.value = false
    }
}
