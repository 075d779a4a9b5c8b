/*
 * Asks the host to retry the action's task in this room; the reply is not used.
 */
package com.obletec.hermex.ui.features

import com.obletec.hermex.data.HermesClient
import org.json.JSONObject

suspend fun retryTask(
    client: HermesClient,
    roomId: String,
    action: JSONObject,
) {
    client.call("groups.retry", body("room_id" to roomId, "task_id" to text(action, "task_id")))
}
