/*
 * Click handler that flips a bot's pinned flag. It reads the flag from the look, negates it, and
 * passes a one-key body to organize along with the shared scope, client, busy, error and refresh
 * states.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class TogglePinned(
    private val scope: CoroutineScope,
    private val client: HermesClient,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val refresh: MutableIntState,
    private val row: JSONObject,
    private val look: JSONObject,
) : () -> Unit {
    override fun invoke() =
        organize(
            scope,
            client,
            busy,
            error,
            refresh,
            row,
            body("pinned" to !flag(look, "pinned")),
        )
}
