/*
 * Button label that reads the look's hidden flag and offers the opposite action, Unhide or Hide.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

@Composable
internal fun RowScope.HideLabel(look: JSONObject) {
    Text(if (flag(look, "hidden")) "Unhide" else "Hide")
}
