package com.obletec.hermex.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel

/*
 * Members used here, declared with the rest of ChatScreen:
 *   fun attachmentClick(model: AppViewModel, attachment: Attachment)
 *   @Composable fun attachmentLabel(attachment: Attachment)
 *   @Composable fun attachmentTrailingIcon(attachment: Attachment)
 *   fun onMenuToggle(menuExpanded: MutableState<Boolean>)
 *   @Composable fun menuButtonIcon(scheme: ColorScheme)
 *   fun dismissMenu(menuExpanded: MutableState<Boolean>)
 *   @Composable fun ColumnScope.chatMenuItems(menuExpanded: MutableState<Boolean>, state: AppState, launcher: ManagedActivityResultLauncher<String, Uri?>, model: AppViewModel, pendingAttach: MutableState<Boolean>, pendingPhoto: MutableState<Boolean>, pendingVoice: MutableState<Boolean>)
 *   @Composable fun draftPlaceholder(state: AppState, scheme: ColorScheme)
 *   @Composable fun stopIcon(scheme: ColorScheme)
 *   fun sendDraft(model: AppViewModel)
 *   @Composable fun sendIcon(state: AppState, scheme: ColorScheme)
 *   fun isMenuOpen(menuExpanded: MutableState<Boolean>): Boolean
 */

/** Bottom panel of the chat: phone browser bar, error banner, notice, pending requests,
 * queued text, attachment chips, and the input row with its menu and its send or stop button. */
@Composable
private fun ChatInputPanel(
    scheme: ColorScheme,
    state: AppState,
    model: AppViewModel,
    menuExpanded: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    pendingAttach: MutableState<Boolean>,
    pendingPhoto: MutableState<Boolean>,
    pendingVoice: MutableState<Boolean>
) {
    // Insets are applied before the background, so the panel sits above the keyboard and the
    // navigation bar and only the padded area inside is painted.
    Column(
        modifier = Modifier
            .imePadding()
            .navigationBarsPadding()
            .background(scheme.background)
    ) {
        // This bar appears only while the phone browser is active, and the busy flag picks its
        // label.
        if (state.phoneBrowserActive) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = if (state.phoneBrowserBusy) "Phone browser \u00b7 working"
                    else "Phone browser \u00b7 authorized",
                    modifier = Modifier.weight(1f),
                    color = scheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton(onClick = model::closePhoneBrowser) {
                    Text("Close")
                }
            }
        }
        // A screen-level error wins over a transcript error. The !! is only reached when
        // state.error is null, and this condition then requires transcript.error to be non-null.
        // Both errors are dismissed through the same callback.
        if (state.error != null || state.transcript.error != null) {
            MessageBanner(state.error ?: state.transcript.error!!, model::dismissError)
        }
        if (state.notice != null) {
            Text(
                text = state.notice,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                color = scheme.tertiary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Each pending request gets its own card, in list order.
        if (state.transcript.requests.isNotEmpty()) {
            for (request in state.transcript.requests) {
                RequestCard(request, model)
            }
        }
        // A blank queued text hides this line. A longer one is cut, so a 250-character text shows
        // only its first 100 characters.
        if (state.queuedText.isNotBlank()) {
            Text(
                text = "Queued \u00b7 ${state.queuedText.take(100)}",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                color = scheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (state.attachments.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Only the first three attachments get a chip.
                for (attachment in state.attachments.take(3)) {
                    // Every shown chip is drawn in its selected style.
                    InputChip(
                        selected = true,
                        onClick = { attachmentClick(model, attachment) },
                        label = { attachmentLabel(attachment) },
                        trailingIcon = { attachmentTrailingIcon(attachment) }
                    )
                }
            }
        }
        // Bottom alignment keeps the menu and send buttons on the last line as the field grows.
        Row(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .fillMaxWidth()
                .background(scheme.surface, RoundedCornerShape(16.dp))
                .border(1.dp, scheme.outline.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
                .padding(end = 6.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            Box {
                IconButton(onClick = { onMenuToggle(menuExpanded) }) {
                    menuButtonIcon(scheme)
                }
                // Wrapping the menu in the Box with the button anchors it to that button.
                DropdownMenu(
                    expanded = isMenuOpen(menuExpanded),
                    onDismissRequest = { dismissMenu(menuExpanded) }
                ) {
                    chatMenuItems(menuExpanded, state, launcher, model, pendingAttach, pendingPhoto, pendingVoice)
                }
            }
            // The field grows to six lines and then scrolls. Its transparent colors let the row's
            // surface and border show through.
            TextField(
                value = state.draft,
                onValueChange = model::updateDraft,
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodyLarge,
                placeholder = { draftPlaceholder(state, scheme) },
                maxLines = 6,
                shape = RoundedCornerShape(16.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )
            // Stop is shown only while a run is going and the draft is blank. Typing anything
            // during a run brings the send button back.
            if (state.transcript.running && state.draft.isBlank()) {
                IconButton(onClick = model::stopRun) {
                    stopIcon(scheme)
                }
            } else {
                // Send is disabled while sending or loading a chat. Attachments alone are enough
                // to send with an empty draft.
                IconButton(
                    onClick = { sendDraft(model) },
                    enabled = !state.sending && !state.loadingChat &&
                        (state.draft.isNotBlank() || state.attachments.isNotEmpty())
                ) {
                    sendIcon(state, scheme)
                }
            }
        }
    }
}
