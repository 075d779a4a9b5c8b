/*
 * A callback object that, when invoked, stores its captured project in the deleting state.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ProjectsScreenRequestDelete(
    private val project: JSONObject,
    private val deleting: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        deleting setTo project
    }
}
