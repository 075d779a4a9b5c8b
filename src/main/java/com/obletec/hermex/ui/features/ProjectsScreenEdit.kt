/*
 * A callback object that, when invoked, puts its captured project into the editor state.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ProjectsScreenEdit(
    private val project: JSONObject,
    private val editor: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        editor setTo project
    }
}
