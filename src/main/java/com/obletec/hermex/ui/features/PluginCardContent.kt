/*
 * Renders the body of one plugin card from its JSON: a header row with the name and a status pill,
 * then optional lines for version and source, description, a sign-in hint with its command, and a
 * removal reason, each shown only when its text is not blank. An action row ends the card. It
 * always holds an enable or disable toggle, and adds a Capabilities button only for the plugin
 * named hermex-push. Both buttons use click handlers built from caller-owned state. The toggle is
 * disabled while busy is true, and Capabilities while loading is true.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable
internal fun ColumnScope.PluginCardContent(
    plugin: JSONObject,
    name: String,
    confirm: MutableState<Pair<JSONObject, Boolean>?>,
    enabled: Boolean,
    showCapabilities: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // Weight 1 gives the name all leftover width, which pushes the status pill to the right
        // edge.
        Text(name, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        // Only the first character is uppercased, so a status of running shows as Running.
        StatusPill(text(plugin, "runtime_status", "Unknown").replaceFirstChar { it.uppercase() })
    }
    val version = text(plugin, "version")
    val source = text(plugin, "source")
    // With version 1.2 and source git the line reads "v1.2 · git". With only a source it reads
    // "git", and with both blank it is omitted.
    if (version.isNotBlank() || source.isNotBlank()) {
        Text(
            listOfNotNull(
                if (version.isBlank()) null else "v$version",
                if (source.isBlank()) null else source,
            ).joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
    if (text(plugin, "description").isNotBlank())
        Text(text(plugin, "description"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    if (flag(plugin, "auth_required")) {
        Text("This plugin needs provider sign-in on the host.",
            color = MaterialTheme.colorScheme.tertiary,
            style = MaterialTheme.typography.bodySmall)
        val command = text(plugin, "auth_command")
        if (command.isNotBlank())
            Text(command, fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.labelSmall)
    }
    if (text(plugin, "removed_reason").isNotBlank())
        Text(text(plugin, "removed_reason"),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The handler is kept across recompositions and rebuilt only when confirm, plugin or
        // enabled changes, so it never acts on a stale enabled value.
        val toggle = remember(confirm, plugin, enabled) {
            PluginToggleConfirm(plugin, enabled, confirm)
        }
        TextButton(
            toggle,
            enabled = !busy.value,
        ) { PluginToggleLabel(enabled) }
        if (name == "hermex-push") {
            val show = remember(showCapabilities) {
                ShowCapabilitiesAction(showCapabilities)
            }
            TextButton(
                show,
                enabled = !loading.value,
            ) { ShowCapabilitiesLabel() }
        }
    }
}

/**
 * Label content placed in the row slot of the Capabilities TextButton.
 */
@Composable
internal fun RowScope.ShowCapabilitiesLabel() {
    Text("Capabilities")
}
