/*
 * Pauses or resumes a job through the client while holding the busy flag; ToggleJob wraps this as
 * a no-argument callback that launches it in its coroutine scope.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun runJobToggle(enabled: Boolean, job: JSONObject, busy: MutableState<Boolean>, profile: String, client: HermesClient, refresh: MutableIntState, error: MutableState<String?>) {
    busy.value = true
    // An enabled job is paused and a disabled one resumed; refresh is bumped only on success so
    // observers reload, and finally clears busy even when the call throws.
    try { performAction(profile, client, if (enabled) "pause" else "resume", job); refresh.intValue += 1 }
    catch (e: Exception) { error.value = failure(e) } finally { busy.value = false }
}

private class ToggleJob(
    private val scope: CoroutineScope,
    private val enabled: Boolean,
    private val job: JSONObject,
    private val busy: MutableState<Boolean>,
    private val profile: String,
    private val client: HermesClient,
    private val refresh: MutableIntState,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch { runJobToggle(enabled, job, busy, profile, client, refresh, error) }
    }
}
