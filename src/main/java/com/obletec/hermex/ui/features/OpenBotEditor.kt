package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OpenBotEditor(
    private val row: JSONObject,
    private val editor: MutableState<JSONObject?>,
) : () -> Unit {
    /**
     * Used as a click handler; makes this row the one being edited.
     */
    override fun invoke() {
        editor.value = row
    }
}
