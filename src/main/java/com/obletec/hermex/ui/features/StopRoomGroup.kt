/*
 * Sends one groups.stop call for a room, giving each call its own fresh random cancel_id.
 */
package com.obletec.hermex.ui.features

import com.obletec.hermex.data.HermesClient
import java.util.UUID

internal suspend fun stopRoomGroup(client: HermesClient, roomId: String) {
    client.call("groups.stop", body("room_id" to roomId, "cancel_id" to UUID.randomUUID().toString()))
}
