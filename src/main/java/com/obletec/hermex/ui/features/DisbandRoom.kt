/*
 * Asks the host to disband a room and calls onBack only when the reply confirms it.
 */
package com.obletec.hermex.ui.features

import com.obletec.hermex.data.HermesClient

suspend fun disbandRoom(
    client: HermesClient,
    roomId: String,
    onBack: () -> Unit,
) {
    val response = client.call("groups.disband", body("room_id" to roomId))
    // Only a tombstone naming this room counts as confirmation.
    val confirmed = response.optJSONObject("tombstone")
    // A missing tombstone gives null, which never equals roomId, so error throws and onBack is
    // skipped.
    if (confirmed?.let { text(it, "room_id") } != roomId) {
        error("The host did not confirm disbanding. Refresh before trying again.")
    }
    onBack()
}
