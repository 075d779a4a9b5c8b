/*
 * Trims and checks the name and value, then sends both with the profile as a PUT to /api/env. Busy
 * and error are handled as in deleteEnvironmentKey.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient

internal suspend fun saveEnvironmentKey(
    client: HermesClient,
    profile: String,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    name: MutableState<String>,
    value: MutableState<String>,
) {
    busy.value = true
    error.value = null
    try {
        val cleanName = name.value.trim()
        // A failed require throws, and the catch below hands the exception to failure; for example
        // "1KEY" is rejected and "_KEY1" passes.
        require(Regex("[A-Za-z_][A-Za-z0-9_]*").matches(cleanName)) {
            "Use a variable name containing letters, numbers and underscores, starting with a letter or underscore."
        }
        val cleanValue = value.value.trim()
        // Rejects an empty value or a redacted preview, so a preview can't be saved back as the
        // value.
        require(cleanValue.isNotEmpty() && !cleanValue.startsWith("«redacted:")) {
            "Enter the new value, not a redacted preview."
        }
        client.request("PUT", "/api/env", body = body("key" to cleanName, "value" to cleanValue, "profile" to profile))
        value.value = ""
        onSaved()
    } catch (e: Exception) {
        error.value = failure(e)
    } finally {
        busy.value = false
    }
}
