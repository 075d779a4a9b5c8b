/*
 * A callback object that, when invoked, stores its captured project in the selected state.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ProjectsScreenSelect(
    private val project: JSONObject,
    private val selected: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        selected setTo project
    }
}
