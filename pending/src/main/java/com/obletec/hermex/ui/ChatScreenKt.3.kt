package com.obletec.hermex.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material3.AssistChip
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.Attachment
import com.obletec.hermex.data.Profile
import kotlinx.coroutines.Job

@Composable
private fun AttachmentChip(attachment: Attachment, model: AppViewModel) {
    AssistChip(
        onClick = { model.removeAttachment(attachment.id) },
        label = { Text(attachment.name.take(18), maxLines = 1) },
        trailingIcon = {
            Icon(
                Icons.Rounded.Close,
                contentDescription = "Remove ${attachment.name}",
                modifier = Modifier.size(14.dp),
            )
        },
    )
}

@Composable
private fun AttachButton(
    menuExpanded: MutableState<Boolean>,
    scheme: ColorScheme,
    menu: @Composable ColumnScope.() -> Unit,
) {
    Box {
        IconButton(onClick = { menuExpanded.value = true }) {
            Icon(Icons.Rounded.Add, "Attach or use voice", tint = scheme.onSurfaceVariant)
        }
        DropdownMenu(
            expanded = menuExpanded.value,
            onDismissRequest = { menuExpanded.value = false },
            content = menu,
        )
    }
}

@Composable
private fun ColumnScope.AttachmentMenu(
    menuExpanded: MutableState<Boolean>,
    state: AppState,
    imagePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    model: AppViewModel,
    imageConfirmOpen: MutableState<Boolean>,
    filePickerOpen: MutableState<Boolean>,
    pendingAttachmentContextId: MutableState<String?>,
) {
        DropdownMenuItem(
            leadingIcon = { Icon(Icons.Rounded.AddPhotoAlternate, null) },
            text = { Text("Add files or photos") },
            onClick = {
                menuExpanded.value = false
                pendingAttachmentContextId.value = state.contextId
                imagePicker.launch(arrayOf("*/*"))
            },
        )
        DropdownMenuItem(
            leadingIcon = { Icon(Icons.Rounded.PhotoCamera, null) },
            text = { Text("Take photo") },
            enabled = !state.demo && model.client != null,
            onClick = {
                menuExpanded.value = false
                imageConfirmOpen.value = true
            },
        )
        DropdownMenuItem(
            leadingIcon = { Icon(Icons.Rounded.AttachFile, null) },
            text = { Text("Browse files") },
            enabled = !state.demo && model.client != null,
            onClick = {
                menuExpanded.value = false
                filePickerOpen.value = true
            },
        )
}

@Composable
private fun ComposerPlaceholder(state: AppState, scheme: ColorScheme) {
        Text(
            if (state.transcript.running) "Queue a message" else "Message",
            color = scheme.onSurfaceVariant,
        )
}

@Composable
private fun StopIcon(scheme: ColorScheme) {
    Icon(Icons.Rounded.StopCircle, "Stop agent", tint = scheme.primary)
}

@Composable
private fun SendButton(state: AppState, model: AppViewModel, scheme: ColorScheme) {
    IconButton(onClick = { model.submit() }) {
        SendIcon(state, scheme)
    }
}

@Composable
private fun SendIcon(state: AppState, scheme: ColorScheme) {
        if (state.sending) {
            CircularProgressIndicator(Modifier.size(17.dp), strokeWidth = 2.dp)
        } else {
            Icon(
                Icons.AutoMirrored.Rounded.Send,
                if (state.transcript.running) "Queue message" else "Send message",
                Modifier.size(21.dp),
                tint = if (state.draft.isNotBlank()) scheme.primary else scheme.onSurfaceVariant,
            )
        }
}

@Composable
private fun ChatContent(
    state: AppState,
    profile: Profile?,
    model: AppViewModel,
    listState: LazyListState,
    scrollJob: MutableState<Job?>,
    scheme: ColorScheme,
    items: List<ChatTranscriptItem>,
    highlight: String,
    expandedItems: MutableState<Set<String>>,
    padding: PaddingValues,
) {
    // The empty view is shown only once loading has finished. While a chat loads with no messages
    // yet, the list shows the loading row instead.
    if (state.transcript.messages.isEmpty() && !state.loadingChat) {
        // "Hermes" is the name used when no profile is available.
        ChatEmpty(profile?.displayName ?: "Hermes", Modifier.fillMaxSize().padding(padding), model)
    } else {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // This row is added first so it sits at the top, above the oldest loaded message.
            if (state.hasOlderMessages) {
                item { OlderMessagesItem(state, scrollJob, model) }
            }
            if (state.loadingChat) {
                item { LoadingItem(scheme) }
            }
            // Keys carry the context id, so items from different chats never share a key. Compose
            // then drops remembered item state when the chat changes, instead of reusing it under
            // a matching key.
            items(items = items, key = { "${state.contextId}:${it.key}" }) { item ->
                ChatTranscriptItemHost(item, state, highlight, expandedItems, model)
            }
            // The trailing spacer uses the same context prefix, so no transcript item may have the
            // key "end" or the lazy list would hold duplicate keys.
            item(key = "${state.contextId}:end") { Spacer(Modifier.height(1.dp)) }
        }
    }
}
