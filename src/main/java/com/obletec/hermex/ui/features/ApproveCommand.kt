/*
 * Wraps an approval as a no-argument callback: invoking it runs approveChoice through runCommand
 * on the given scope, with the shared busy, error, refresh and command states.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

class ApproveCommand(
    private val client: HermesClient,
    private val roomId: String,
    private val action: JSONObject,
    private val choice: String,
    private val coroutine: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val refresh: MutableIntState,
    private val command: MutableState<Job?>,
) : () -> Unit {
    override fun invoke() {
        // These four state holders go to runCommand as they are, and this class never reads or
        // writes them itself.
        coroutine.runCommand(busy, error, refresh, command) {
            approveChoice(
                client,
                roomId,
                action,
                choice,
            )
        }
    }
}
