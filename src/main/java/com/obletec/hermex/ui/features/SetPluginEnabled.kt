/*
 * Asks the host to enable or disable one agent plugin through a POST and reports the outcome
 * through caller-owned Compose state. Busy stays true for the whole call, and error and notice are
 * cleared first so that only one of them ends up set.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient

import org.json.JSONObject

internal suspend fun setPluginEnabled(
    client: HermesClient,
    name: String,
    enable: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    refresh: MutableIntState,
) {
    busy.value = true
    error.value = null
    notice.value = null
    try {
        val action = if (enable) "enable" else "disable"
        val response = client.request(
            "POST",
            "/api/dashboard/agent-plugins/${pluginNamePath(name)}/$action",
            body = JSONObject(),
        )
        requirePluginAction(json(response))
        notice.value = "$name ${if (enable) "enabled" else "disabled"} on the host."
        // Bumping the counter only on success lets observers reload the plugin list.
        refresh.intValue++
    } catch (e: Exception) {
        error.value = failure(e)
    } finally {
        // Clearing busy in finally re-enables the buttons even after a failure.
        busy.value = false
    }
}
