/*
 * Sends a trimmed new room name and, when the reply returns this same room, stores it and closes
 * the rename editor.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import org.json.JSONObject

suspend fun renameRoom(
    client: HermesClient,
    roomId: String,
    eventId: String,
    renameText: MutableState<String>,
    room: MutableState<JSONObject>,
    rename: MutableState<Boolean>,
) {
    val response = client.call(
        "groups.rename",
        body("room_id" to roomId, "event_id" to eventId, "name" to renameText.value.trim()),
    )
    // The reply must carry the updated room, and it must be this room.
    val renamed =
        response.optJSONObject("room")
            ?: error("The rename was not confirmed. Retry keeps the same event identity.")
    // Each failed check throws through error, so room and rename keep their old values.
    if (text(renamed, "room_id") != roomId) {
        error("The rename returned a different room.")
    }
    // The room state changes only after both checks pass.
    room.value = renamed
    rename.value = false
}
