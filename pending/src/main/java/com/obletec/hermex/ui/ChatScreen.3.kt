package com.obletec.hermex.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.data.Profile
import com.obletec.hermex.data.TranscriptItem

/**
 * Builds the chat actions menu. Session actions appear only when a session exists; "Export and
 * sharing" is always shown.
 */
@Composable
private fun chatMenuContent(
    state: com.obletec.hermex.AppState,
    model: com.obletec.hermex.AppViewModel,
    renameDialogOpen: MutableState<Boolean>,
    renameText: MutableState<String>,
    projectDialogOpen: MutableState<Boolean>,
    projectText: MutableState<String>,
    context: android.content.Context,
    menuOpen: MutableState<Boolean>,
    scope: ColumnScope
) = scope.apply {
    // The delete confirmation flag is kept here, with the menu content, rather than in ChatScreen.
    var confirmDeleteSession by remember { mutableStateOf(false) }
    if (state.session != null) {
        MenuAction("Rename", Icons.Outlined.Edit) {
            // A session with a null title opens the rename field prefilled with "Session".
            renameText.value = state.session?.title ?: "Session"
            renameDialogOpen.value = true
            menuOpen.value = false
        }
        MenuAction("Move to folder", Icons.Outlined.Folder) {
            // The folder field always starts empty rather than showing the current folder.
            projectText.value = ""
            projectDialogOpen.value = true
            menuOpen.value = false
        }
        // A null pinned value counts as unpinned, so the action offers "Pin to top" and sends
        // true.
        val pinned = state.session?.pinned == true
        MenuAction(
            if (pinned) "Unpin" else "Pin to top",
            Icons.Outlined.PushPin
        ) { model.setPinned(!pinned); menuOpen.value = false }
        MenuAction("Copy conversation", Icons.Outlined.ContentCopy) {
            // Items are joined with a blank line between them, e.g. "User:\nhi\n\nHermes:\nhello".
            // Any type other than User is labelled Hermes.
            copyText(context, "Conversation", state.transcript.items.joinToString("\n\n") {
                val speaker = if (it.type == TranscriptItem.User) "User" else "Hermes"
                "$speaker:\n${it.text}"
            })
            menuOpen.value = false
        }
        MenuAction("Archive", Icons.Outlined.Archive) {
            model.setArchived(true)
            menuOpen.value = false
        }
        // Destructive delete asks before firing.
        MenuAction("Delete", Icons.Outlined.DeleteOutline, destructive = true) {
            menuOpen.value = false
            confirmDeleteSession = true
        }
    }
    DropdownMenuItem(
        text = { Text("Export and sharing") },
        leadingIcon = { Icon(Icons.Outlined.FileUpload, null) },
        onClick = {
            menuOpen.value = false
            model.navigate("export")
        }
    )
    // Deleting and clearing the flag happen only in the confirm callback.
    if (confirmDeleteSession) ConfirmDialog(
        state = confirmDeleteSession,
        title = "Delete chat?",
        message = "Delete this chat from Hermes? This cannot be undone.",
        confirmText = "Delete",
        destructiveConfirm = true
    ) {
        model.deleteSession()
        confirmDeleteSession = false
    }
}

@Composable
fun ChatScreen(
    model: AppViewModel,
    state: AppState,
    profile: Profile?
) {
    val scheme = MaterialTheme.colorScheme
    val menuOpen = remember { mutableStateOf(false) }
    val renameDialogOpen = remember { mutableStateOf(false) }
    val renameText = remember { mutableStateOf("") }
    val projectDialogOpen = remember { mutableStateOf(false) }
    val projectText = remember { mutableStateOf("") }
    val context = androidx.compose.ui.platform.LocalContext.current
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .heightIn(min = 54.dp)
                .padding(start = 4.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // remember(model) keeps the same click lambda across recompositions until the model
            // changes.
            IconButton(remember(model) { { model.navigate("agents") } }) { Icon(Icons.Outlined.ViewSidebar, null) }
            // The badge key falls back at each part. With no server, session or project it is
            // "preview:<profile>:new".
            IdentityBadge("${state.server?.id ?: "preview"}:${state.profile}:${state.session?.id ?: state.newChatProject?.id ?: "new"}", Icons.Rounded.ChatBubbleOutline, size = 30.dp)
            Column(Modifier.weight(1f).padding(start=12.dp)) {
                // A blank title is treated like a missing one.
                Text(state.session?.title?.takeIf{it.isNotBlank()} ?: "New chat", style = MaterialTheme.typography.titleMedium, maxLines=1, overflow=TextOverflow.Ellipsis)
                // "Working on it" takes priority over everything else. Otherwise the project name
                // wins, then demo mode, then the connection. Only "connected" is mapped to
                // "Ready"; other states show their raw string.
                Text(if (state.transcript.running) "Working on it" else "${profile?.displayName ?: state.profile} \u00B7 ${state.newChatProject?.name ?: if (state.demo) "Interface preview" else if (state.connection=="connected") "Ready" else state.connection}", style = MaterialTheme.typography.bodySmall, color = if (state.transcript.running) scheme.primary else scheme.onSurfaceVariant, maxLines=1, overflow=TextOverflow.Ellipsis)
            }
            Box {
                IconButton({ menuOpen.value = true }) { Icon(Icons.Outlined.MoreVert, "Chat actions") }
                DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
                    // Passes the menu's ColumnScope so the helper can add items to this menu.
                    chatMenuContent(state, model, renameDialogOpen, renameText, projectDialogOpen, projectText, context, menuOpen,
this) }
            }
        }
        HorizontalDivider(color = scheme.outline.copy(alpha = .25f))
    }
}

@Composable
private fun MenuAction(label: String, icon: ImageVector, destructive: Boolean = false, onClick: () -> Unit) {
    // Destructive items use the error color for their text.
    DropdownMenuItem(text = { Text(label) }, leadingIcon = { Icon(icon, null) }, colors = MenuDefaults.itemColors(textColor = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface), onClick = onClick)
}
