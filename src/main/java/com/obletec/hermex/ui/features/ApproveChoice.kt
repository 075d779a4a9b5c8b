/*
 * Sends a groups.approve call that answers one pending request in a room with the given choice,
 * using identifiers taken from the action.
 */
package com.obletec.hermex.ui.features

import com.obletec.hermex.data.HermesClient
import org.json.JSONObject

suspend fun approveChoice(
    client: HermesClient,
    roomId: String,
    action: JSONObject,
    choice: String,
) {
    client.call(
        "groups.approve",
        body(
            "room_id" to roomId,
            "member_id" to text(action, "member_id"),
            "task_id" to text(action, "task_id"),
            "execution_generation" to action.optInt("execution_generation"),
            "request_id" to text(action, "request_id"),
            "choice" to choice,
        ),
    )
}
