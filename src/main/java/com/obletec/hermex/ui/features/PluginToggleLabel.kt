/*
 * Shows the action a toggle will take, which is the opposite of the current state: enabled gives
 * Disable.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PluginToggleLabel(enabled: Boolean) {
    Text(if (enabled) "Disable" else "Enable")
}
