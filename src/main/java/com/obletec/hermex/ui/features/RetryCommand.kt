/*
 * Wraps a task retry as a no-argument callback: each invocation runs retryTask for the captured
 * room and action through runCommand on the given scope.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

class RetryCommand(
    private val client: HermesClient,
    private val roomId: String,
    private val action: JSONObject,
    private val coroutine: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val refresh: MutableIntState,
    private val command: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() {
        // busy, error, refresh and command go to runCommand as they are, and this class never
        // reads or writes them itself.
        coroutine.runCommand(busy, error, refresh, command) {
            retryTask(
                client,
                roomId,
                action,
            )
        }
    }
}
