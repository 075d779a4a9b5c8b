/*
 * Sends a DELETE to /api/env with the key's name and profile. It first sets busy and clears error.
 * On success it empties the value and calls onSaved; on failure it stores failure(e) in error.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient

internal suspend fun deleteEnvironmentKey(
    client: HermesClient,
    key: EnvironmentKey?,
    profile: String,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    value: MutableState<String>,
) {
    busy.value = true
    error.value = null
    try {
        client.request("DELETE", "/api/env", body = body("key" to key?.name, "profile" to profile))
        value.value = ""
        onSaved()
    } catch (e: Exception) {
        error.value = failure(e)
    } finally {
        // Runs after both success and failure, so busy does not stay true after an exception.
        busy.value = false
    }
}
