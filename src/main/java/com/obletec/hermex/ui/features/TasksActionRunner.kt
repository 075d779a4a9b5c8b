/*
 * Runs one task action through the client, keeps busy set while it runs and turns any exception
 * into the shown error.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.obletec.hermex.data.HermesClient

import org.json.JSONObject

private suspend fun runTasksAction(
    action: String,
    job: JSONObject,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    profile: String,
    client: HermesClient,
    refresh: MutableIntState,
) {
    busy.value = true
    // Clears the last error first, so a success leaves no stale message.
    error.value = null
    try {
        performAction(profile, client, action, job)
        // Only reached when performAction returns, so a failed action never bumps refresh.
        refresh.intValue += 1
    } catch (cause: Exception) {
        error.value = failure(cause)
    } finally {
        // Runs on success and failure alike, so busy never stays set after an exception.
        busy.value = false
    }
}
