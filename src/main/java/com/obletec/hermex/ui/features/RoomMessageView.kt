package com.obletec.hermex.ui.features

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.ContentReportSender
import com.obletec.hermex.data.DeveloperReports
import com.obletec.hermex.ui.MarkdownBody
import com.obletec.hermex.ui.ResponseActions

/**
 * One message in a group chat: the sender's name label over the content.
 *
 * Agent messages get [ResponseActions] next to the name and render with full
 * markdown ([MarkdownBody]); people's messages are plain selectable text.
 *
 * Participants render as a right-aligned bubble; agents stay left-aligned.
 * An optional reply button is shown under the message when [onReply] is given.
 */
@Composable
internal fun RoomMessageView(
    text: String,
    author: String,
    user: Boolean,
    onReply: (() -> Unit)? = null,
    reportSender: ContentReportSender = DeveloperReports) {
    Column(modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (user) Alignment.End else Alignment.Start) {
        // The row fills the width so that End arrangement can push a participant's name to the
        // right edge, matching the bubble below.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (user) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = author,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.weight(1f, fill = false).padding(horizontal = 5.dp, vertical = 4.dp))
            if (!user) {
                // Agent messages get the actions with the same raw text that MarkdownBody renders.
                ResponseActions(text, reportSender = reportSender)
            }
        }
        if (user) {
            // Selectable plain text in a bubble.
            SelectionContainer {
                // The padding comes after the background, so it sits inside the coloured bubble.
                // The 560.dp cap keeps long messages from spanning wide screens, while short ones
                // stay as narrow as their text.
                Text(
                    text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    modifier = Modifier
                        .widthIn(max = 560.dp)
                        .background(
                            color = MaterialTheme.colorScheme.primaryContainer,
                            shape = RoundedCornerShape(12.dp))
                        .padding(12.dp))
            }
        } else {
            // The same renderer as a 1:1 reply.
            MarkdownBody(text = text, modifier = Modifier.fillMaxWidth())
        }
        // Reply under the specific message, only when a handler is given.
        if (onReply != null) {
            TextButton(
                onClick = onReply,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Text(
                    text = "Reply in thread",
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
