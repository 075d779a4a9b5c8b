/*
 * Removes a bot's profile on the host in two ways: an RPC-style call through call and body, or an
 * HTTP DELETE that also drives the busy, error and refresh states.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.obletec.hermex.data.HermesClient

import org.json.JSONObject

/** Deletes a bot's Profile, with its sessions, on the host. */
internal suspend fun HermesClient.deleteBot(bot: JSONObject) {
    call("profiles.delete", body("name" to text(bot, "name")))
}

private suspend fun deleteBot(
    client: HermesClient,
    row: JSONObject,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    refresh: MutableIntState
) {
    busy.value = true
    error.value = null
    try {
        try {
            // The refresh counter is bumped on success and on failure, so the list reloads to show
            // the host's real state either way.
            client.request("DELETE", "/api/profiles/${segment(row.text("name"))}")
            refresh.intValue++
        } catch (cause: Exception) {
            error.value = "Could not confirm whether this bot was deleted. Refresh the list before retrying."
            refresh.intValue++
        }
    } finally {
        // Runs on every exit, so busy never stays true after an exception.
        busy.value = false
    }
}
