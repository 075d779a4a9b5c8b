/*
 * Renders the chat list from an AppState snapshot and turns chosen actions into AppViewModel
 * calls; it never changes AppState itself. Remembered local flags decide which bar, menu, sheet or
 * dialog is open, and only these flags change here without the model. A long press stores the chat
 * in selected, and the action sheet clears it before running the chosen action. Rename or Delete
 * hands the chat on to renaming or deleting, whose dialogs make the model call. The scope string
 * prefixes every badge seed, and the last list row requests the next page when it composes.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.Destination
import com.obletec.hermex.canLoadMoreChats
import com.obletec.hermex.data.ProjectFolder
import com.obletec.hermex.data.Session
import com.obletec.hermex.visibleChats

/**
 * The chat list of the active server (or of the demo): the bot picker, the project picker, search,
 * pinned and paged chats, archived chats, and a long press for pin, rename, archive and delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(state: AppState, model: AppViewModel, onConnect: () -> Unit) {
    // Seeds the identity badges, as the chat screen does: one server's chats keep their look.
    val scope = state.server?.id ?: "preview"
    // Read once per recomposition, so every part of this screen draws from the same library
    // snapshot.
    val library = state.library
    // Kept as a MutableState object rather than a delegate so it can be passed whole to
    // SessionItemContent for each row; a non-null value opens the action sheet.
    val selected = remember { mutableStateOf<Session?>(null) }
    var renaming by remember { mutableStateOf<Session?>(null) }
    var deleting by remember { mutableStateOf<Session?>(null) }
    // Starts open when a query is already set as the screen enters composition, so the bar shows
    // that query rather than hiding it.
    var searching by remember { mutableStateOf(state.searchQuery.isNotBlank()) }
    var botMenu by remember { mutableStateOf(false) }
    var toolsMenu by remember { mutableStateOf(false) }
    var projectPicker by remember { mutableStateOf(false) }
    var newChat by remember { mutableStateOf(false) }
    // Remembered per model, so the search field and the paging row keep the same callback objects
    // across recompositions.
    val search = remember(model) { SearchSessionsAction(model) }
    val loadMore = remember(model) { LoadMoreSessionsAction(model) }
    // pinned and others split one list, so each chat lands in exactly one section, with the pinned
    // section drawn first.
    val chats = state.visibleChats()
    val pinned = chats.filter { it.pinned }
    val others = chats.filterNot { it.pinned }

    Scaffold(
        topBar = {
            if (searching) TopAppBar(
                title = { OutlinedTextField(state.searchQuery, search, Modifier.fillMaxWidth(), placeholder = HomeScreenSingletons.searchChatsAndMessagesText, singleLine = true) },
                actions = { IconButton({ searching = false; search("") }, content = HomeScreenSingletons.closeSearchIcon) },
            ) else TopAppBar(
                title = {
                    Box {
                        // Tapping the bot name opens the bot menu anchored in the same Box.
                        Row(Modifier.clip(MaterialTheme.shapes.small).clickable { botMenu = true }.padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            HomeScreenSingletons.smartToyIcon()
                            // When no profile has the current id, the raw id is shown instead of a
                            // display name.
                            Text(state.profiles.find { it.id == state.profile }?.displayName ?: state.profile, Modifier.padding(horizontal = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            HomeScreenSingletons.arrowDownIcon()
                        }
                        DropdownMenu(botMenu, { botMenu = false }) {
                            state.profiles.forEach { profile ->
                                DropdownMenuItem(
                                    text = { Text(profile.displayName) },
                                    onClick = { botMenu = false; if (profile.id != state.profile) model.selectProfile(profile.id) },
                                    leadingIcon = { IdentityBadge("$scope:profile:${profile.id}", Icons.Rounded.SmartToy, size = 28.dp) },
                                    trailingIcon = { if (profile.id == state.profile) Icon(Icons.Rounded.Check, null) },
                                )
                            }
                            DropdownMenuItem(text = HomeScreenSingletons.manageBotsText, onClick = { botMenu = false; model.navigate(Destination.BOTS) })
                        }
                    }
                },
                actions = {
                    IconButton({ searching = true }, content = HomeScreenSingletons.searchIcon)
                    Box {
                        IconButton({ toolsMenu = true }, content = HomeScreenSingletons.toolsIcon)
                        DropdownMenu(toolsMenu, { toolsMenu = false }) {
                            // Each pair maps a menu label to the destination that model.navigate
                            // opens; the menu closes before navigating.
                            listOf("Workspace" to Destination.WORKSPACE, "Git" to Destination.GIT, "Tasks" to Destination.TASKS,
                                "Kanban" to Destination.KANBAN, "Settings" to Destination.SETTINGS).forEach { (label, destination) ->
                                DropdownMenuItem(text = { Text(label) }, onClick = { toolsMenu = false; model.navigate(destination) })
                            }
                            // One item toggles between the archived list and the normal one, and
                            // its label names the list it leads to.
                            DropdownMenuItem(
                                text = { Text(if (state.archived) "Back to chats" else "Archived chats") },
                                onClick = { toolsMenu = false; model.archived(!state.archived) },
                                leadingIcon = HomeScreenSingletons.archiveIcon,
                            )
                            // Refresh closes the menu before asking the model to reload.
                            DropdownMenuItem(text = HomeScreenSingletons.refreshText, onClick = { toolsMenu = false; model.refresh() })
                        }
                    }
                },
            )
        },
        floatingActionButton = { FloatingActionButton({ newChat = true }, content = HomeScreenSingletons.newChatIcon) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The demo notice offers two ways out: connecting a server through onConnect, or
            // leaving the demo through the model.
            if (state.demo) GlassPanel(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
                Text("You are exploring sample chats. Nothing here reaches a server.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row {
                    TextButton(onConnect) { HomeScreenSingletons.addServerText() }
                    TextButton(model::leaveDemo) { HomeScreenSingletons.exitPreviewText() }
                }
            }
            state.error?.let { error ->
                // A lost connection offers a retry; any other error is dismissed.
                if (state.connection == "disconnected" && state.server != null) {
                    // A lost connection with a known server gets a row laid out like MessageBanner
                    // but with a Retry button, and this row has no close button.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
                            .background(MaterialTheme.colorScheme.errorContainer, MaterialTheme.shapes.medium).padding(start = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
                        TextButton(remember(model) { ReconnectAction(model) }, content = HomeScreenSingletons.retryText)
                    }
                } else MessageBanner(error, remember(model) { ClearErrorAction(model) })
            }
            // Tapping the current filter opens ProjectPicker; a null library.selected means all
            // chats are shown.
            Row(
                Modifier.padding(horizontal = 12.dp, vertical = 4.dp).clip(MaterialTheme.shapes.small).clickable { projectPicker = true }.padding(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val project = library.selected
                if (project == null) HomeScreenSingletons.forumIcon() else IdentityBadge("$scope:project:${project.id}", Icons.Rounded.FolderOpen, size = 24.dp)
                Box(Modifier.padding(horizontal = 8.dp)) { if (project == null) HomeScreenSingletons.allChatsText() else Text(project.name) }
                HomeScreenSingletons.arrowDownIcon()
            }
            // The 88 dp bottom padding lets the last rows scroll clear of the floating new-chat
            // button.
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 88.dp)) {
                // The bar shows while connecting, while sessions load, or while the app loads with
                // no chats to show. A general load with chats already listed shows no bar here.
                if (state.connection == "connecting" || library.loadingSessions || (state.loading && chats.isEmpty())) item(content = HomeScreenSingletons.linearProgress)
                if (state.archived) item { ChatSectionLabel("Archived") }
                if (pinned.isNotEmpty()) {
                    item(content = HomeScreenSingletons.pinnedLabel)
                    // The pinned: prefix keeps pinned keys apart from unpinned ones, so pinning a
                    // chat makes a new list item rather than moving the old one.
                    items(pinned.size, key = { "pinned:" + pinned[it].id }) { SessionItemContent(pinned, model, scope, library.selected, library, selected, it) }
                }
                // Unpinned rows are keyed by the bare chat id.
                items(others.size, key = { others[it].id }) { SessionItemContent(others, model, scope, library.selected, library, selected, it) }
                // The empty message waits until loading and connecting are over, so it does not
                // show during the first load.
                if (chats.isEmpty() && !state.loading && state.connection != "connecting") item {
                    Text(if (state.archived) "No archived chats." else "No chats yet.", Modifier.padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The last row asks for the next page as soon as it shows.
                if (state.canLoadMoreChats()) item {
                    // Keyed on the unpinned count, the effect runs when this row composes and
                    // again each time that count changes while the row stays shown. A page that
                    // adds 20 chats therefore asks for another, while a page that adds none does
                    // not ask again.
                    LaunchedEffect(others.size) { loadMore() }
                    LinearProgressIndicator(Modifier.fillMaxWidth().padding(16.dp))
                }
            }
        }
    }

    // The picker reports its own dismissal through the trailing lambda, which clears the flag.
    if (projectPicker) ProjectPicker(state, model, scope) { projectPicker = false }
    // The sheet starts on the project the list is filtered to. onCreate closes the sheet before
    // asking the model for the new chat.
    if (newChat) NewChatSheet(
        profiles = state.profiles,
        currentProfile = state.profile,
        projects = library.projects,
        loadingProjects = library.loadingProjects,
        projectError = library.error,
        initialProjectId = library.selectedId,
        onProfileChange = model::selectProfile,
        onDismiss = { newChat = false },
        onCreate = { profile, project -> newChat = false; model.newChat(profile, project) },
        identityScope = scope,
    )
    // The action sheet exists only while a chat is selected; dismissing it clears the selection.
    selected.value?.let { session ->
        ModalBottomSheet(onDismissRequest = { selected.value = null }) {
            Column(Modifier.padding(bottom = 24.dp)) {
                Text(session.title.ifBlank { "Untitled chat" }, Modifier.padding(horizontal = 20.dp, vertical = 8.dp), style = MaterialTheme.typography.titleMedium)
                // act clears selected before running the action, so the action sheet closes even
                // when the action opens the rename or delete dialog.
                val act = { action: () -> Unit -> selected.value = null; action() }
                // The field name goes to updateSession as a string along with the flipped value;
                // Archive below works the same way.
                DropdownMenuItem({ Text(if (session.pinned) "Unpin" else "Pin to top") }, { act { model.updateSession(session, "pinned", !session.pinned) } }, leadingIcon = { Icon(Icons.Rounded.PushPin, null) })
                DropdownMenuItem({ Text("Rename") }, { act { renaming = session } }, leadingIcon = { Icon(Icons.Rounded.Edit, null) })
                DropdownMenuItem({ Text(if (session.archived) "Unarchive" else "Archive") }, { act { model.updateSession(session, "archived", !session.archived) } }, leadingIcon = { Icon(Icons.Rounded.Archive, null) })
                DropdownMenuItem({ Text("Delete") }, { act { deleting = session } }, leadingIcon = { Icon(Icons.Rounded.Delete, null) })
            }
        }
    }
    // title is remembered per session, so opening the dialog for another chat starts from that
    // chat's title, not the last draft.
    renaming?.let { session ->
        var title by remember(session) { mutableStateOf(session.title) }
        AlertDialog(
            onDismissRequest = { renaming = null },
            confirmButton = { TextButton({ model.updateSession(session, "title", title.trim()); renaming = null }, enabled = title.isNotBlank(), content = HomeScreenSingletons.saveText) },
            dismissButton = { TextButton({ renaming = null }, content = HomeScreenSingletons.cancelText) },
            title = HomeScreenSingletons.renameChatText,
            text = { OutlinedTextField(title, { title = it }, label = HomeScreenSingletons.titleText, singleLine = true) },
        )
    }
    // Deletion is confirmed first, and only the confirm button calls deleteSession.
    deleting?.let { session ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = { TextButton({ model.deleteSession(session); deleting = null }) { Text("Delete", color = MaterialTheme.colorScheme.error) } },
            dismissButton = { TextButton({ deleting = null }, content = HomeScreenSingletons.cancelText) },
            title = HomeScreenSingletons.deleteChatText,
            text = HomeScreenSingletons.permanentDeleteText,
        )
    }
}

/** The sheet that narrows the chat list to one project or workspace folder, or to all chats. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProjectPicker(state: AppState, model: AppViewModel, scope: String, onDismiss: () -> Unit) {
    val library = state.library
    // The automatic flag splits the same project list into folders and workspace folders, each
    // shown under its own label.
    val folders = library.projects.filterNot { it.automatic }
    val workspaces = library.projects.filter { it.automatic }
    // Remembered per model and onDismiss. A tap passes the folder id, or null for all chats, to
    // selectHomeProject and then closes the sheet.
    val onSelect: (ProjectFolder?) -> Unit = remember(model, onDismiss) { { folder -> model.selectHomeProject(folder?.id); onDismiss() } }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp)) {
            item {
                // The all-chats row passes null, and its check mark shows while no folder id is
                // selected.
                Row(Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium).clickable { onSelect(null) }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    HomeScreenSingletons.forumIcon()
                    Box(Modifier.weight(1f).padding(start = 12.dp)) { HomeScreenSingletons.allChatsText() }
                    if (library.selectedId == null) Icon(Icons.Rounded.Check, "Selected")
                }
            }
            if (library.loadingProjects) item(content = HomeScreenSingletons.linearProgress)
            if (folders.isNotEmpty()) {
                item(content = HomeScreenSingletons.projectsLabel)
                // Rows are built through the key, content type and item helper objects over the
                // folders list. Keys are folder ids, and ProjectPickerDefaultContentType supplies
                // each row's content type.
                items(folders.size, ProjectPickerItemKey({ it.id }, folders), ProjectPickerItemContentType(ProjectPickerDefaultContentType, folders)) { ProjectPickerFolderItem(folders, scope, library, onSelect)(this, it) }
            }
            if (workspaces.isNotEmpty()) {
                item(content = HomeScreenSingletons.workspaceFoldersLabel)
                // Workspace folders use the same id keys; the automatic split keeps a folder out
                // of both sections.
                items(workspaces.size, ProjectPickerWorkspaceKey({ it.id }, workspaces), ProjectPickerWorkspaceContentType(ProjectPickerDefaultContentType, workspaces)) { ProjectPickerWorkspaceItem(workspaces, scope, library, onSelect)(this, it) }
            }
            // The empty note waits for loading to end, so it does not flash before projects
            // arrive.
            if (library.projects.isEmpty() && !library.loadingProjects) item(content = HomeScreenSingletons.noProjectsText)
            // A load error stays in the list with a Retry button that reloads projects through the
            // model.
            library.error?.let { error ->
                item {
                    Text(error, Modifier.padding(12.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    TextButton(remember(model) { LoadProjectsAction(model) }, content = HomeScreenSingletons.retryText)
                }
            }
            // Manage closes the sheet before navigating to the projects screen.
            item { TextButton({ onDismiss(); model.navigate(Destination.PROJECTS) }, content = HomeScreenSingletons.manageText) }
        }
    }
}

/** A small heading above a group of the chat list. */
@Composable
internal fun ChatSectionLabel(text: String) {
    Text(text, Modifier.padding(start = 20.dp, top = 14.dp, bottom = 4.dp), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** One chat in the list: a tap opens it, a long press selects it for its actions. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SessionItem(session: Session, onOpen: () -> Unit, onSelect: () -> Unit, scope: String, folder: ProjectFolder?) {
    // combinedClickable keeps a tap and a long press apart: a tap opens the chat, and a long press
    // hands it to onSelect.
    Row(
        Modifier.fillMaxWidth().combinedClickable(onClick = onOpen, onLongClick = onSelect).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The seed joins scope, the chat's profile and its id, so each chat gets its own look
        // within a server.
        IdentityBadge("$scope:${session.profile}:${session.id}", Icons.Rounded.ChatBubbleOutline, size = 36.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            // Unread chats are bolded, and a blank title reads as Untitled chat, as in the action
            // sheet.
            Text(session.title.ifBlank { "Untitled chat" }, fontWeight = if (session.unread) FontWeight.Bold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (session.preview.isNotBlank()) Text(session.preview, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (folder != null) Text(folder.name, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        }
        // A running chat shows a spinner in place of the pin icon, so a pinned chat at work shows
        // only the spinner.
        if (session.running) CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
        else if (session.pinned) Icon(Icons.Rounded.PushPin, "Pinned", Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A project or workspace folder in the picker, marked when it is the one shown. */
@Composable
fun ProjectFolderRow(folder: ProjectFolder, scope: String, selected: Boolean, onClick: () -> Unit) {
    // Clipping comes before the background and clickable, so both the selection tint and the press
    // ripple follow the rounded shape.
    Row(
        Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium)
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = .5f) else Color.Transparent)
            .clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IdentityBadge("$scope:project:${folder.id}", Icons.Rounded.FolderOpen, size = 32.dp)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(folder.name, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The path line is dropped when blank, leaving the name alone.
            if (folder.path.isNotBlank()) Text(folder.path, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The session count sits before the check mark, which shows only on the selected folder.
        Text(folder.sessionCount.toString(), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (selected) Icon(Icons.Rounded.Check, "Selected", Modifier.padding(start = 8.dp))
    }
}
