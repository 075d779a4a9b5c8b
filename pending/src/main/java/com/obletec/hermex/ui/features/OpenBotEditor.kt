package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class OpenBotEditor(
    private val row: JSONObject,
    private val editor: MutableState<JSONObject?>,
) : () -> Unit {
    /**
     * Used as a click handler; passes this row to setEditor.
     */
    override fun invoke() = setEditor(editor, row)
}
