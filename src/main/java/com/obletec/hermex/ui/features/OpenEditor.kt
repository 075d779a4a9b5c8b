/*
 * Callable handler that stores its job in the shared editor state each time it is invoked.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OpenEditor(
    private val job: JSONObject,
    private val editor: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        editor.value = job
    }
}
