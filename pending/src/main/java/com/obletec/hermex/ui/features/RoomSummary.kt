package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

@Composable
private fun ColumnScope.RoomSummary(room: JSONObject, caps: MutableState<JSONObject>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The weight lets the name take the remaining width, keeping the pill at the far edge.
        Text(
            room.text("name", "Group chat"),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        StatusPill("${room.rows("members").size} bots")
    }
    Text(
        room.rows("members").joinToString(" · ") {
            // Each label falls back from display name to handle to profile, skipping blank values.
            it.text("display_name").ifBlank { it.text("handle").ifBlank { it.text("profile") } }
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    val caps = caps.value
    // Flagged only when both ids are present and differ; a blank id on either side never marks the
    // room read only.
    if (
        caps.text("authority_gateway_id").isNotBlank() &&
        room.text("authority_gateway_id").isNotBlank() &&
        caps.text("authority_gateway_id") != room.text("authority_gateway_id")
    ) StatusPill("Read only on this gateway")
}
