/*
 * Fills the caller's column with up to three Text rows, taken only from Session fields. A blank
 * title falls back to "Untitled session", and the count is drawn in the primary color below any
 * preview.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.obletec.hermex.data.Session

/**
 * Body of each session card: title, optional preview, and the message count.
 */
@Composable
internal fun ColumnScope.SessionCardContent(session: Session) {
    Text(
        session.title.ifBlank { "Untitled session" },
        fontWeight = FontWeight.SemiBold,
    )
    // A whitespace-only preview counts as blank, so its row is left out rather than drawn empty; a
    // longer preview is cut to three lines.
    if (session.preview.isNotBlank()) Text(
        session.preview,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 3,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        "${session.messageCount} messages",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelSmall,
    )
}
