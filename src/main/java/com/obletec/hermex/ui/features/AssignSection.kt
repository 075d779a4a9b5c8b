/*
 * Click handler that stores this row in the section target state and seeds the name state from the
 * look's sectionName text.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AssignSection(
    private val row: JSONObject,
    private val look: JSONObject,
    private val sectionFor: MutableState<JSONObject?>,
    private val sectionName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setSectionFor(sectionFor, row)
        setSectionName(sectionName, text(look, "sectionName"))
    }
}
