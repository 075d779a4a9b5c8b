/*
 * Posts the typed plugin identifier for install and drives the caller's busy and error states;
 * busy is reset in every outcome, including failure.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState

import com.obletec.hermex.data.HermesClient

internal suspend fun installPlugin(
    client: HermesClient,
    onInstalled: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    identifier: MutableState<String>,
) {
    busy.value = true
    error.value = null
    try {
        requirePluginAction(client.request(
            "POST",
            "/api/dashboard/agent-plugins/install",
            body = body("identifier" to identifier.value.trim(), "enable" to true, "force" to true),
        ).json())
        // Reached only when neither the request nor requirePluginAction throws, so after a failure
        // the typed identifier stays in place.
        identifier.value = ""
        onInstalled()
    } catch (e: Exception) {
        error.value = e.failure()
    } finally {
        busy.value = false
    }
}
