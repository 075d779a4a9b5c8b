/*
 * Shows a document's card body inside a column: a title row with a read-only or edit pill, a
 * content preview capped at seven lines, and a character count shown only when a limit is set.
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

@Composable
internal fun ColumnScope.DocumentSummary(document: MemoryDocument) {
    // SpaceBetween pushes the pill to the right edge, and Top alignment keeps it level with the
    // first line of a wrapping title.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(document.title, fontWeight = FontWeight.SemiBold)
        StatusPill(if (document.readOnly) "Read only" else "Edit")
    }
    // Content that is empty or only whitespace shows the placeholder instead.
    Text(
        text = document.content.ifBlank { "Empty document. Tap to edit." },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 7,
        style = MaterialTheme.typography.bodySmall
    )
    // For 120 characters and a limit of 500, this reads "120 / 500 characters".
    if (document.limit != null) {
        Text(
            text = "${document.content.length} / ${document.limit} characters",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
