/*
 * Lays out one environment key inside an existing column: a header row with the title and a
 * Set/Add pill, then optional name, preview and description lines.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun ColumnScope.EnvironmentKeyCardContent(key: EnvironmentKey) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // weight(1f) gives the title the leftover width, so SpaceBetween keeps the pill at the
        // right edge.
        Text(key.title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        StatusPill(if (key.isSet) "Set" else "Add")
    }
    // The raw name is shown only when it differs from the title, so it is never printed twice.
    if (key.title != key.name) {
        Text(key.name, color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
    }
    if (key.preview.isNotBlank()) Text(key.preview, color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    // A blank preview or description adds no line; the description is cut off after three lines.
    if (key.description.isNotBlank()) Text(key.description, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 3, style = MaterialTheme.typography.bodySmall)
}
