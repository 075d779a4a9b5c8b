package com.obletec.hermex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.data.ChatMessage
import com.obletec.hermex.data.PhoneBrowserPrompt
import org.json.JSONObject

// User messages sit right-aligned in a bubble; every other role is shown as plain selectable text.
@Composable
private fun ChatMessageView(message: ChatMessage) {
    val colors = MaterialTheme.colorScheme
    if (message.role == "user") {
        // Keyed on the raw text, so displayText runs again only when the message text changes, not
        // on every recomposition.
        val body = remember(message.text) { PhoneBrowserPrompt.displayText(message.text) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Capped at 340dp so long messages wrap; the smaller 4dp bottom-end corner marks the
            // side facing the right edge.
            Surface(
                Modifier.widthIn(max = 340.dp),
                shape = RoundedCornerShape(14.dp, 14.dp, 4.dp, 14.dp),
                color = colors.surfaceContainerHigh,
            ) {
                SelectionContainer {
                    Text(
                        body,
                        Modifier.padding(horizontal = 13.dp, vertical = 10.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    } else {
        SelectionContainer {
            // Non-user text is shown as stored, without passing through displayText.
            Text(
                message.text,
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun RequestCard(request: JSONObject, model: AppViewModel) {
    // All three callbacks answer the same request object; cancelling still sends the declined
    // value, flagged with cancel.
    PendingRequestView(
        request = request,
        onSubmit = { answer -> model.answer(request, answer) },
        onSubmitSecret = { answer, sensitive ->
            model.answer(request, answer, secret = true, sensitive = sensitive)
        },
        onCancel = { declined -> model.answer(request, declined, cancel = true) },
    )
}
