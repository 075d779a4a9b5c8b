/*
 * Renders one card's JSON inside an existing column. A header row shows the id and a priority
 * pill, followed by the title and an optional body. A footer row shows the assignee and the
 * comment count. Missing values get defaults: priority 2, the title "Untitled Card" passed to
 * text, and a comment count of 0 from optInt. A warning pill is added last when the card's status
 * is not in supportedStatuses.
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
import androidx.compose.ui.text.font.FontWeight

import org.json.JSONObject

@Composable
internal fun ColumnScope.FeatureCardContent(card: JSONObject) {
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.SpaceBetween,
        Alignment.Top
    ) {
        Text(
            text = text(card, "id"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        // optInt gives 2 when priority is absent or not numeric, so such a card shows "P2".
        StatusPill("P" + card.optInt("priority", 2))
    }
    Text(
        text = text(card, "title", "Untitled Card"),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium
    )
    // The body is drawn only when it is non-blank, and it is capped at four lines.
    if (!text(card, "body").isBlank()) {
        Text(
            text = text(card, "body"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 4,
            style = MaterialTheme.typography.bodySmall
        )
    }
    Row(
        Modifier.fillMaxWidth(),
        Arrangement.SpaceBetween,
        Alignment.Top
    ) {
        val assignee = text(card, "assignee")
        val comments = card.optInt("comment_count")
        // A blank assignee, including a missing one, shows as "Unassigned".
        val assigneeLabel = if (assignee.isBlank()) {
            "Unassigned"
        } else assignee
        Text(
            text = assigneeLabel,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = "$comments comments",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
    if (!supportedStatuses.contains(text(card, "status"))) {
        StatusPill(
            "Unsupported Status",
            MaterialTheme.colorScheme.error
        )
    }
}
