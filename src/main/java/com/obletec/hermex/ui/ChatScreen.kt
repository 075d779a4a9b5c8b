/*
 * Renders one conversation's chat screen with Jetpack Compose: a top bar with the title and an
 * overflow menu, a lazily scrolled transcript, and a composer bar with attachments, voice and a
 * send or stop button. Data arrives as an AppState snapshot, and every action goes back through
 * AppViewModel. The screen itself holds only UI flags in remembered MutableState objects, most of
 * them keyed to state.contextId so they reset when the conversation changes. ChatScreen creates
 * these flags and passes them to the child composables that set them, then draws the matching
 * sheet or dialog after the Scaffold. Picked files and camera photos are tagged with the contextId
 * at launch and staged only if that conversation is still current when the result comes back.
 */
package com.obletec.hermex.ui

import java.io.File
import androidx.core.content.FileProvider
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.automirrored.outlined.CallSplit
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileUpload
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.ViewSidebar
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Commit
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.PhotoCamera
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.Web
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.Attachment
import com.obletec.hermex.Destination
import com.obletec.hermex.data.ChatMessage
import com.obletec.hermex.data.PhoneBrowserPrompt
import com.obletec.hermex.data.Profile
import com.obletec.hermex.system.ShareExports
import com.obletec.hermex.ui.features.FilePreviewScreen
import com.obletec.hermex.ui.features.ModelsScreen
import com.obletec.hermex.ui.features.ProjectMoveDialog
import com.obletec.hermex.ui.features.WorkspaceFileReference
import com.obletec.hermex.voice.ServerDictationSheet
import com.obletec.hermex.voice.VoiceController
import com.obletec.hermex.voice.VoiceConversationSheet
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import org.json.JSONObject

/**
 * Top-level chat composable. When a preview file is set and a client exists, it shows
 * FilePreviewScreen in place of the chat and returns early. Otherwise it builds a Scaffold whose
 * top bar, bottom bar and body share the flags created here. After that it draws, in this order,
 * whichever voice, dictation, project-move, runtime-controls, phone-browser or model sheet is
 * flagged open, layered on top of the Scaffold.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    state: AppState,
    vm: AppViewModel,
) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // key(state.contextId) creates a fresh LazyListState for each conversation, so one chat's
    // scroll offset is never applied to another; the scroll-watching effect below is keyed on this
    // object and restarts with it.
    val listState = key(state.contextId) { rememberLazyListState() }
    // Grouping runs again only when the messages list changes by equality, not on every
    // recomposition, so streaming updates elsewhere in AppState do not rebuild the groups.
    val groups = remember(state.transcript.messages) {
        groupChatTranscript(state.transcript.messages)
    }
    // Only a running transcript has an active turn, and it is the last AgentTurn. For example,
    // groups [user, turn A, user, turn B] with running true give B's id; with running false they
    // give null.
    val activeTurnId = if (state.transcript.running) groups.lastOrNull { it is AgentTurn }?.id else null
    // Starts true for each conversation, so opening a chat lands at the bottom. It turns false
    // when a scroll stops short of the end, or when older messages are requested.
    var followOutput by remember(state.contextId) { mutableStateOf(true) }
    val selectedProfile = state.profiles.firstOrNull { it.id == state.profile }
    // Unlike the flags below, this one has no contextId key, so its value carries over when the
    // conversation changes.
    val menuOpen = remember { mutableStateOf(false) }
    // The voice, sheet and dialog flags are keyed to contextId, so switching chats closes every
    // one of them.
    var voiceOpen by remember(state.contextId) { mutableStateOf(false) }
    val sheetOpen = remember(state.contextId) { mutableStateOf(false) }
    val projectMoveOpen = remember(state.contextId) { mutableStateOf(false) }
    val serverDictationOpen = remember(state.contextId) { mutableStateOf(false) }
    val runtimeControlsOpen = remember(state.contextId) { mutableStateOf(false) }
    val phoneBrowserOpen = remember(state.contextId) { mutableStateOf(false) }
    var previewFile by remember(state.contextId) { mutableStateOf<WorkspaceFileReference?>(null) }
    // Enabled only while a preview is set. Back then clears previewFile and returns to the chat
    // instead of leaving the screen.
    BackHandler(previewFile != null) { previewFile = null }
    // The permission is checked once, when first composed; after that micPermitted changes only
    // through the launcher result below.
    var micPermitted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // Set by the attachment menu's voice item. bottomBarContent turns it into an open voice sheet
    // once its menu has closed.
    val pendingVoiceOpen = remember(state.contextId) { mutableStateOf(false) }
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        micPermitted = granted
    }
    // The chooser callback is registered once, so it reads contextId through this holder to get
    // the value current when the result arrives, not the value at registration.
    val contextIdState = rememberUpdatedState(state.contextId)
    var pickedFiles by remember { mutableStateOf<List<Uri>?>(null) }
    // Holds the contextId that was current when a picker or the camera was launched, and is
    // compared with contextIdState when the result returns.
    val pickedFor = remember { mutableStateOf("") }
    val chooser = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        pickedFiles = uris
        // Staging depends on the tag: files picked while in chat "a" are dropped if the user has
        // switched to chat "b" before the picker returns. pickedFiles is set either way.
        stageIfMatched(vm, pickedFor, contextIdState, uris)
    }
    // Each conversation gets its own VoiceController. Recognised speech is submitted through the
    // view model, and voice errors are reported there.
    val voice = remember(state.contextId) {
        VoiceController(
            context = context,
            onUserText = { vm.submit(it) },
            onVoiceError = { vm.reportVoiceError(it) },
        )
    }
    // When the controller is replaced by a contextId change, or the screen leaves composition, the
    // old controller is stopped.
    DisposableEffect(voice) {
        onDispose { voice.stop() }
    }
    // Re-runs whenever the number of pending requests changes; manualReview is true while at least
    // one request is waiting.
    LaunchedEffect(voice, state.transcript.requests.size) {
        voice.manualReview = state.transcript.requests.isNotEmpty()
    }
    // Keyed on completionSerial, so each finished run is handled once. The reply is spoken only
    // when the voice sheet is open, there is no transcript error and nothing is queued. Serial 0,
    // the starting value, never speaks.
    LaunchedEffect(voice, state.transcript.completionSerial) {
        if (
            state.transcript.completionSerial > 0 &&
            voiceOpen &&
            state.transcript.error == null &&
            state.queuedText.isBlank()
        ) {
            voice.speakReply(state.transcript.finalReply)
        }
    }
    // A transcript error pauses voice with a fixed prompt, so the spoken loop does not carry on
    // past an interrupted reply.
    LaunchedEffect(state.transcript.error) {
        if (state.transcript.error != null) {
            voice.pause("The response was interrupted. Review the chat before continuing.")
        }
    }
    // An app-level error also pauses voice, and the error text is included in the spoken prompt.
    LaunchedEffect(state.error) {
        state.error?.let { message ->
            voice.pause("Review the chat before continuing: $message")
        }
    }
    LaunchedEffect(state.notice) {
        // Only a notice equal to "Voice stopped" stops the controller and closes the sheet; every
        // other notice is ignored here.
        if (state.notice == "Voice stopped") {
            voice.stop()
            voiceOpen = false
        }
    }
    LaunchedEffect(state.voiceRequested) {
        // voiceRequested is a one-shot signal. The sheet opens, and the view model is told the
        // request was consumed so the flag can be cleared.
        if (state.voiceRequested) {
            voiceOpen = true
            vm.consumeVoiceRequest()
        }
    }
    // Content invalidations drive following: a new transcript item, a prepend,
    // or a streaming reply that grows by a whole 128-character chunk scrolls
    // the viewport to the bottom while it is following the output.
    val transcriptTail = state.transcript.messages.lastOrNull()
    // Counts the rows above the groups: the load-older button and the loading bar. With both shown
    // and five groups, itemCount is 7; the rows occupy indices 0 to 1, the groups 2 to 6, and the
    // end spacer 7.
    val olderRows =
        (if (state.hasOlderMessages) 1 else 0) + (if (state.loadingChat) 1 else 0)
    val itemCount = olderRows + groups.size
    // Each finished user scroll decides whether the list keeps following the output.
    LaunchedEffect(listState) {
        // drop(1) skips the value emitted when collection starts, so only the end of a real scroll
        // counts. When scrolling stops, following resumes if the list cannot scroll further down,
        // and stops otherwise.
        snapshotFlow { listState.isScrollInProgress }.drop(1).collectLatest { scrolling ->
            if (!scrolling) followOutput = !listState.canScrollForward
        }
    }
    // Dividing the tail's length by 128 makes streaming text relaunch this effect only once per
    // 128 characters. For example, a reply growing from 250 to 255 characters keeps key 1, and it
    // moves to key 2 at 256. A changed contextId, group count or header count, or a switch of
    // followOutput, also relaunches it.
    LaunchedEffect(
        state.contextId, groups.size, olderRows, transcriptTail?.text?.length?.div(128),
        followOutput,
    ) {
        if (
            groups.isNotEmpty() &&
            followOutput &&
            !listState.isScrollInProgress
        ) {
            // itemCount is the index of the end spacer, so this scrolls to the very bottom. It is
            // skipped while a scroll is in progress, so the jump never fights the user's finger.
            listState.scrollToItem(itemCount)
        }
    }
    // The preview takes over the whole screen and needs a client. The return skips the Scaffold
    // and every sheet, but their flags stay set and the sheets reappear when the preview closes.
    if (previewFile != null && vm.client != null) {
        // Voice is paused while the preview is shown.
        LaunchedEffect(previewFile) { voice.pause("File preview") }
        FilePreviewScreen(
            client = vm.client!!,
            profile = state.profile,
            file = previewFile!!,
            onBack = { previewFile = null },
        )
        return
    }
    Scaffold(
        containerColor = colors.background,
        topBar = {
            topBarContent(
                colors = colors,
                state = state,
                model = vm,
                selectedProfile = selectedProfile,
                menuOpen = menuOpen,
                phoneBrowserOpen = phoneBrowserOpen,
                runtimeControlsOpen = runtimeControlsOpen,
                sheetOpen = sheetOpen,
                projectMoveOpen = projectMoveOpen,
                context = context,
            )
        },
        bottomBar = {
            bottomBarContent(
                colors = colors,
                state = state,
                model = vm,
                pendingVoiceOpen = pendingVoiceOpen,
                pickedFiles = pickedFiles,
                chooser = chooser,
                pickedFor = pickedFor,
                serverDictationOpen = serverDictationOpen,
                voiceOpen = voiceOpen,
                onVoiceOpenChange = { voiceOpen = it },
            )
        },
    ) { padding ->
        screenContent(
            padding = padding,
            state = state,
            selectedProfile = selectedProfile,
            model = vm,
            listState = listState,
            groups = groups,
            activeTurnId = activeTurnId,
            followOutput = followOutput,
            onFollowOutputChange = { followOutput = it },
            onPreviewFile = { previewFile = it },
            colors = colors,
        )
    }
    // onSendText closes the sheet before submitting the typed text, so the sheet is gone when the
    // message goes out.
    if (voiceOpen) {
        VoiceConversationSheet(
            controller = voice,
            onDismiss = { voiceOpen = false },
            onRequestMic = { micLauncher.launch(Manifest.permission.RECORD_AUDIO) },
            micPermitted = micPermitted,
            onSendText = {
                voiceOpen = false
                vm.submit(it)
            },
        )
    }
    // The transcript is added to vm.state.value, the view model's state at callback time, rather
    // than the state captured in this composition; appendDraft then closes the sheet.
    if (serverDictationOpen.value && vm.client != null) {
        ServerDictationSheet(
            client = vm.client!!,
            profile = state.profile,
            onDismiss = { serverDictationOpen.value = false },
            onTranscript = { spoken ->
                appendDraft(vm, vm.state.value, serverDictationOpen, spoken)
            },
        )
    }
    // Needs both a client and a session. A successful move closes the dialog and reloads the
    // workspace.
    if (projectMoveOpen.value && vm.client != null && state.session != null) {
        ProjectMoveDialog(
            client = vm.client!!,
            session = state.session!!,
            onDismiss = { projectMoveOpen.value = false },
            onMoved = {
                projectMoveOpen.value = false
                vm.reloadWorkspace()
            },
        )
    }
    // The sheet stays open after each change and only reloads the workspace; it closes through
    // onDismiss.
    if (runtimeControlsOpen.value && vm.client != null && state.session != null) {
        RuntimeControlsSheet(
            client = vm.client!!,
            session = state.session!!,
            onDismiss = { runtimeControlsOpen.value = false },
            onChanged = { vm.reloadWorkspace() },
        )
    }
    if (phoneBrowserOpen.value) {
        PhoneBrowserSheet(state = state, model = vm, onDismiss = { phoneBrowserOpen.value = false })
    }
    if (sheetOpen.value) {
        // skipPartiallyExpanded opens the model picker fully expanded instead of at half height.
        ModalBottomSheet(
            onDismissRequest = { sheetOpen.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            chatModelSheet(vm, state, sheetOpen, this)
        }
    }
}

/**
 * Session items of the overflow menu, added to the dropdown's ColumnScope through scope.apply.
 * Everything except the final export item is shown only when a session exists. The folder item
 * sets projectDialogOpen, which is the projectMoveOpen flag from ChatScreen, so ChatScreen draws
 * ProjectMoveDialog.
 */
@Composable
private fun chatMenuContent(
    state: AppState,
    model: AppViewModel,
    renameDialogOpen: MutableState<Boolean>,
    renameText: MutableState<String>,
    projectDialogOpen: MutableState<Boolean>,
    projectText: MutableState<String>,
    context: Context,
    menuOpen: MutableState<Boolean>,
    confirmDeleteSession: MutableState<Boolean>,
    scope: ColumnScope
) = scope.apply {
    if (state.session != null) {
        MenuAction("Rename", Icons.Outlined.Edit) {
            // The rename field starts with the session's title, or "Session" when the title is
            // null.
            renameText.value = state.session?.title ?: "Session"
            renameDialogOpen.value = true
            menuOpen.value = false
        }
        MenuAction("Move to folder", Icons.Outlined.Folder) {
            projectText.value = ""
            projectDialogOpen.value = true
            menuOpen.value = false
        }
        // A null session or a null pinned value counts as unpinned, so the item offers "Pin to
        // top", and clicking it sends pinned = true.
        val pinned = state.session?.pinned == true
        MenuAction(
            if (pinned) "Unpin" else "Pin to top",
            Icons.Outlined.PushPin
        ) { model.updateSession(state.session!!, "pinned", !pinned); menuOpen.value = false }
        MenuAction("Copy conversation", Icons.Outlined.ContentCopy) {
            // Builds plain text with a speaker header per message. For example, user "hi" followed
            // by an assistant "hello" gives "User:\nhi\n\nHermes:\nhello". Every role other than
            // "user" is labelled Hermes.
            copyText(context, "Conversation", state.transcript.messages.joinToString("\n\n") {
                val speaker = if (it.role == "user") "User" else "Hermes"
                "$speaker:\n${it.text}"
            })
            menuOpen.value = false
        }
        MenuAction("Fork", Icons.AutoMirrored.Outlined.CallSplit) { onForkSessionClick(model, menuOpen) }
        MenuAction("Reconnect", Icons.Outlined.Sync) { onReconnectClick(model, menuOpen) }
        // Archive sets the flag on the session through updateSession and closes the menu; nothing
        // asks for confirmation first.
        MenuAction("Archive", Icons.Outlined.Archive) {
            model.updateSession(state.session!!, "archived", true)
            menuOpen.value = false
        }
        // Destructive delete asks before firing.
        MenuAction("Delete", Icons.Outlined.DeleteOutline, destructive = true) {
            menuOpen.value = false
            confirmDeleteSession.value = true
        }
    }
    // Shown even without a session. The click closes the menu, and the export handler writes false
    // to the same flag again, which has no further effect.
    DropdownMenuItem(
        text = { Text("Export and sharing") },
        leadingIcon = { Icon(Icons.Outlined.FileUpload, null) },
        onClick = {
            menuOpen.value = false
            onExportConversationClick(state, context, menuOpen)
        }
    )
}

/**
 * Title row and divider of the chat. Its dropdown stacks ChatDropdownMenuContent and
 * chatMenuContent in one menu, and both write to the same renameDialogOpen flag. The delete
 * confirmation and the rename dialog are composed after the Column, so they stay alive when the
 * menu closes.
 */
@Composable
private fun topBarContent(
    colors: ColorScheme,
    state: AppState,
    model: AppViewModel,
    selectedProfile: Profile?,
    menuOpen: MutableState<Boolean>,
    phoneBrowserOpen: MutableState<Boolean>,
    runtimeControlsOpen: MutableState<Boolean>,
    sheetOpen: MutableState<Boolean>,
    projectMoveOpen: MutableState<Boolean>,
    context: Context,
) {
    val renameDialogOpen = remember { mutableStateOf(false) }
    val renameText = remember { mutableStateOf("") }
    val projectText = remember { mutableStateOf("") }
    // The delete confirmation flag and its dialog sit outside the dropdown, so they outlive the menu closing.
    val confirmDeleteSession = remember { mutableStateOf(false) }
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .heightIn(min = 54.dp)
                .padding(start = 4.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // remember(model) keeps one lambda instance for the sidebar button until the model
            // changes, so the button is not handed a new lambda on each recomposition.
            IconButton(remember(model) { { model.back() } }) { Icon(Icons.Outlined.ViewSidebar, null) }
            // The badge string joins server, profile and chat identity. For example, no server,
            // profile "default" and no session or project give "preview:default:new".
            IdentityBadge("${state.server?.id ?: "preview"}:${state.profile}:${state.session?.id ?: state.newChatProject?.id ?: "new"}", Icons.Rounded.ChatBubbleOutline, size = 30.dp)
            Column(Modifier.weight(1f).padding(start=12.dp)) {
                Text(state.session?.title?.takeIf{it.isNotBlank()} ?: "New chat", style = MaterialTheme.typography.titleMedium, maxLines=1, overflow=TextOverflow.Ellipsis)
                // While running, the subtitle reads "Working on it" in the primary colour.
                // Otherwise it shows the profile name, then the new-chat project's name, else
                // "Interface preview" in demo, "Ready" when connected, or the raw connection
                // value. A project name wins over the demo label.
                Text(if (state.transcript.running) "Working on it" else "${selectedProfile?.displayName ?: state.profile} \u00B7 ${state.newChatProject?.name ?: if (state.demo) "Interface preview" else if (state.connection=="connected") "Ready" else state.connection}", style = MaterialTheme.typography.bodySmall, color = if (state.transcript.running) colors.primary else colors.onSurfaceVariant, maxLines=1, overflow=TextOverflow.Ellipsis)
            }
            Box {
                IconButton({ menuOpen.value = true }) { Icon(Icons.Outlined.MoreVert, "Chat actions") }
                DropdownMenu(menuOpen.value, { menuOpen.value = false }) {
                    ChatDropdownMenuContent(state, model, renameDialogOpen, sheetOpen, phoneBrowserOpen, runtimeControlsOpen, context, menuOpen)
                    chatMenuContent(state, model, renameDialogOpen, renameText, projectMoveOpen, projectText, context, menuOpen,
                        confirmDeleteSession, this) }
            }
        }
        HorizontalDivider(color = colors.outline.copy(alpha = .25f))
    }
    // Deletes only if a session still exists at confirm time; the flag is cleared whether or not
    // anything was deleted.
    ConfirmDialog(
        state = confirmDeleteSession,
        title = "Delete chat?",
        message = "Delete this chat from Hermes? This cannot be undone.",
        confirmText = "Delete",
        destructiveConfirm = true
    ) {
        state.session?.let(model::deleteSession)
        confirmDeleteSession.value = false
    }
    // "Rename session" opens the dialog without filling the field, so it takes the chat's title here.
    if (renameDialogOpen.value) LaunchedEffect(Unit) { renameText.value = state.session?.title ?: "Session" }
    // Saving trims the text, and the button is disabled for blank input. For example, "  " cannot
    // be saved, and " Notes " is saved as "Notes".
    if (renameDialogOpen.value) AlertDialog(
        onDismissRequest = { renameDialogOpen.value = false },
        title = { Text("Rename chat") },
        text = { TextField(renameText.value, { renameText.value = it }, singleLine = true) },
        confirmButton = {
            TextButton({
                state.session?.let { model.updateSession(it, "title", renameText.value.trim()) }
                renameDialogOpen.value = false
            }, enabled = renameText.value.isNotBlank()) { Text("Rename") }
        },
        dismissButton = { TextButton({ renameDialogOpen.value = false }) { Text("Cancel") } },
    )
}

@Composable
private fun MenuAction(label: String, icon: ImageVector, destructive: Boolean = false, onClick: () -> Unit) {
    // Destructive items take the error colour for their text; all others use onSurface.
    DropdownMenuItem(text = { Text(label) }, leadingIcon = { Icon(icon, null) }, colors = MenuDefaults.itemColors(textColor = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface), onClick = onClick)
}

private fun openMenu(menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = true
}

private fun closeMenu(menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
}

// Items of the chat overflow menu; each click closes the menu before acting.
@Composable
private fun ChatDropdownMenuContent(
    state: AppState,
    model: AppViewModel,
    dialogShown: MutableState<Boolean>,
    sheetShown: MutableState<Boolean>,
    phoneBrowserShown: MutableState<Boolean>,
    runtimeControlsShown: MutableState<Boolean>,
    context: Context,
    menuExpanded: MutableState<Boolean>,
) {
    // Stop appears only while a run is in progress. It closes the menu, then stops the run.
    if (state.transcript.running) {
        DropdownMenuItem(
            { Text("Stop") },
            { stopRunAndCloseMenu(model, menuExpanded) },
            leadingIcon = { Icon(Icons.Rounded.Stop, null) },
        )
    }
    DropdownMenuItem(
        { Text("Workspace") },
        { openWorkspaceFromMenu(model, menuExpanded) },
        leadingIcon = { Icon(Icons.Rounded.Folder, null) },
    )
    DropdownMenuItem(
        { Text("Git") },
        { openGitFromMenu(model, menuExpanded) },
        leadingIcon = { Icon(Icons.Rounded.Commit, null) },
    )
    // The label, the icon and the toggle all read showActivityDetails from the same state
    // snapshot, so the item always offers the opposite of the current setting.
    DropdownMenuItem({ Text(activityDetailsLabel(state)) }, { toggleActivityDetails(model, state, menuExpanded) }, leadingIcon = { activityDetailsIcon(state) })
    DropdownMenuItem(
        { Text("Rename session") },
        { closeMenuShowDialog(menuExpanded, dialogShown) },
        leadingIcon = { Icon(Icons.Rounded.Edit, null) },
    )
    // Disabled without a session or in demo mode. It uses the same export handler as "Prepare and
    // share" and "Export and sharing".
    DropdownMenuItem(
        { Text("Export as…") },
        { onExportConversationClick(state, context, menuExpanded) },
        leadingIcon = { Icon(Icons.Rounded.IosShare, null) },
        enabled = state.session != null && !state.demo,
    )
    // Demo mode hides the server info. The phone browser then needs that info to report
    // authRequired, no load in progress, and a client that is not legacy; in demo, info is null,
    // so the item is disabled.
    val info = if (state.demo) null else state.info
    val auth = model.client
    val canAuth = info != null && info.authRequired && !state.loading && auth != null && !auth.isLegacy
    DropdownMenuItem({ Text(phoneBrowserLabel(state)) }, { closeMenuShowSheet(menuExpanded, phoneBrowserShown) }, leadingIcon = { Icon(Icons.Rounded.Web, null) }, enabled = canAuth)
    // Uses the same export as "Export as…", but is gated on having a session and no active run,
    // not on demo mode.
    DropdownMenuItem({ Text("Prepare and share") }, { onExportConversationClick(state, context, menuExpanded) }, leadingIcon = { Icon(Icons.Rounded.Share, null) }, enabled = state.session != null && !state.transcript.running)
    DropdownMenuItem({ Text("Clear conversation") }, { clearConversationFromMenu(model, menuExpanded) }, leadingIcon = { Icon(Icons.Rounded.DeleteSweep, null) }, enabled = state.session != null && !state.transcript.running)
    DropdownMenuItem(
        { Text("Context & usage") },
        { openContextFromMenu(state, context, menuExpanded) },
        leadingIcon = { Icon(Icons.Rounded.Insights, null) },
    )
    // Needs a session outside demo mode. ChatScreen also requires a client before it draws the
    // sheet.
    DropdownMenuItem({ Text("Runtime controls") }, { closeMenuShowSheet(menuExpanded, runtimeControlsShown) }, leadingIcon = { Icon(Icons.Rounded.Tune, null) }, enabled = state.session != null && !state.demo)
    DropdownMenuItem({ Text("Other model…") }, { closeMenuShowSheet(menuExpanded, sheetShown) }, leadingIcon = { Icon(Icons.Rounded.Psychology, null) })
}

private fun stopRunAndCloseMenu(model: AppViewModel, menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
    model.stop()
}

/**
 * The workspace and Git items close the menu before navigating, so the menu is already closed when
 * the destination changes.
 */
private fun openWorkspaceFromMenu(model: AppViewModel, menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
    model.navigate(Destination.WORKSPACE)
}

private fun openGitFromMenu(model: AppViewModel, menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
    model.navigate(Destination.GIT)
}

private fun activityDetailsLabel(state: AppState): String =
    if (state.showActivityDetails) "Hide activity details" else "Show activity details"

private fun toggleActivityDetails(
    model: AppViewModel,
    state: AppState,
    menuExpanded: MutableState<Boolean>,
) {
    // Sends the inverse of the snapshot value to the view model first, then closes the menu.
    model.setActivityDetails(!state.showActivityDetails)
    menuExpanded.value = false
}

@Composable
private fun activityDetailsIcon(state: AppState) {
    Icon(if (state.showActivityDetails) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility, null)
}

private fun closeMenuShowDialog(menuExpanded: MutableState<Boolean>, dialogShown: MutableState<Boolean>) {
    menuExpanded.value = false
    dialogShown.value = true
}

private fun closeMenuShowSheet(menuExpanded: MutableState<Boolean>, sheetShown: MutableState<Boolean>) {
    menuExpanded.value = false
    sheetShown.value = true
}

@Composable
private fun phoneBrowserLabel(state: AppState): String = when {
    state.phoneBrowserActive -> "Phone browser · active"
    state.phoneBrowserTrusted -> "Phone browser · allowed"
    else -> "Phone browser"
}

// Clearing the conversation starts an empty chat with the same bot.
private fun clearConversationFromMenu(model: AppViewModel, menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
    // Closes the menu and calls newChat on the view model; nothing asks for confirmation first.
    model.newChat()
}

// Context and usage: how many messages the chat holds and the model that answers it.
private fun openContextFromMenu(state: AppState, context: Context, menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
    // A null or blank model name falls back to a phrase. For example, 12 messages and a model of
    // "" give "12 messages · the default model".
    val model = state.session?.model?.ifBlank { null } ?: "the default model"
    Toast.makeText(context, "${state.transcript.messages.size} messages · $model", Toast.LENGTH_LONG).show()
}

// Click handlers of the session menu: each one closes the menu, then switches a dialog flag,
// forks or reconnects the session, or shares the transcript as Markdown.
fun onRenameSessionClick(
    showSessionMenu: MutableState<Boolean>,
    showRename: MutableState<Boolean>,
) {
    // Closes the session menu first, then raises the rename flag.
    writeFlag(showSessionMenu, false)
    writeFlag(showRename, true)
}

fun onDeleteSessionClick(
    showSessionMenu: MutableState<Boolean>,
    showDelete: MutableState<Boolean>,
) {
    // Same order as rename: the menu flag goes false, then the delete flag goes true.
    writeFlag(showSessionMenu, false)
    writeFlag(showDelete, true)
}

fun onForkSessionClick(
    model: AppViewModel,
    showSessionMenu: MutableState<Boolean>,
) {
    writeFlag(showSessionMenu, false)
    // The fork request is sent after the menu flag is cleared.
    model.forkSession()
}

fun onExportConversationClick(
    app: AppState,
    context: Context,
    showSessionMenu: MutableState<Boolean>,
) {
    writeFlag(showSessionMenu, false)
    // Each message becomes a Markdown section, and sections are joined by a horizontal rule. For
    // example, a user "hi" and an assistant "hello" give "### User\n\nhi\n\n---\n\n###
    // Assistant\n\nhello". An empty transcript gives empty text.
    val exportText: String =
        app.transcript.messages.joinToString(separator = "\n\n---\n\n", transform = ::exportMessageMarkdown)
    val send: Intent = ShareExports.text(context, "sommohermes-conversation.md", exportText)
    // The share intent is wrapped in a system chooser titled "Export conversation", and it starts
    // from the context passed in.
    context.startActivity(Intent.createChooser(send, "Export conversation"))
}

// Formats one message as a Markdown section headed by its role with the first letter capitalized.
fun exportMessageMarkdown(message: ChatMessage): CharSequence {
    // Only the first character is uppercased, and the rest of the role is kept as is: "user"
    // becomes "User", "tool_call" becomes "Tool_call", and an empty role stays empty.
    val role: String = message.role.replaceFirstChar { c ->
        c.uppercase()
    }

    return "### $role\n\n${message.text}"
}

fun onReconnectClick(
    model: AppViewModel,
    showSessionMenu: MutableState<Boolean>,
) {
    writeFlag(showSessionMenu, false)
    // Closes the menu before asking the view model to reconnect.
    model.reconnect()
}

/** Bottom panel of the chat: phone browser bar, error banner, notice, pending requests,
 * queued text, attachment chips, and the input row with its menu and its send or stop button. */
@Composable
private fun bottomBarContent(
    colors: ColorScheme,
    state: AppState,
    model: AppViewModel,
    pendingVoiceOpen: MutableState<Boolean>,
    pickedFiles: List<Uri>?,
    chooser: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    pickedFor: MutableState<String>,
    serverDictationOpen: MutableState<Boolean>,
    voiceOpen: Boolean,
    onVoiceOpenChange: (Boolean) -> Unit,
) {
    // These flags and the photo URI are not keyed to contextId; the launch effects below tag each
    // result with the current contextId instead.
    val menuExpanded = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val imageConfirmOpen = remember { mutableStateOf(false) }
    val filePickerOpen = remember { mutableStateOf(false) }
    val currentContextId = rememberUpdatedState(state.contextId)
    // Holds the URI handed to the camera. The result callback reads it back, because TakePicture
    // reports only success, not where the photo went.
    var photo by remember { mutableStateOf<Uri?>(null) }
    // The camera writes into a cache file shared with it; a photo it confirms is staged like a
    // picked file.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        photo?.takeIf { taken }?.let { stageIfMatched(model, pickedFor, currentContextId, listOf(it)) }
    }
    LaunchedEffect(imageConfirmOpen.value) {
        // imageConfirmOpen is a one-shot request: the effect resets it, tags pickedFor, and
        // launches the camera. Each photo gets a new millisecond-stamped file under cache/exports,
        // and the parent folder is created first.
        if (imageConfirmOpen.value) {
            imageConfirmOpen.value = false
            pickedFor.value = state.contextId
            val file = File(context.cacheDir, "exports/photo-${System.currentTimeMillis()}.jpg").apply { parentFile?.mkdirs() }
            // getUriForFile needs a FileProvider declared with the authority packageName +
            // ".files" that covers this cache path. The URI is stored in photo and passed to
            // camera.launch in the same step.
            photo = FileProvider.getUriForFile(context, "${context.packageName}.files", file).also(camera::launch)
        }
    }
    // Browsing opens the phone's document picker for any number of files of any type.
    LaunchedEffect(filePickerOpen.value) {
        if (filePickerOpen.value) {
            // Same one-shot pattern as the camera. Its result reaches ChatScreen's chooser
            // callback, which stages the files only if the tag still matches.
            filePickerOpen.value = false
            pickedFor.value = state.contextId
            chooser.launch(arrayOf("*/*"))
        }
    }
    // Voice opens once the menu that asked for it has closed, and not while it is open.
    LaunchedEffect(pendingVoiceOpen.value, menuExpanded.value) {
        // Keyed on both flags. The voice item sets pending to true and closes the menu in one
        // click, so this effect sees both changes and opens voice. If voice is already open, the
        // request is only cleared.
        if (pendingVoiceOpen.value && !menuExpanded.value) {
            pendingVoiceOpen.value = false
            if (!voiceOpen) onVoiceOpenChange(true)
        }
    }
    Column(
        modifier = Modifier
            .imePadding()
            .navigationBarsPadding()
            .background(colors.background)
    ) {
        // While the phone browser is active, a status row shows whether it is working. Its Close
        // button calls stopPhoneBrowser on the view model.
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
                    color = colors.primary,
                    style = MaterialTheme.typography.bodySmall
                )
                TextButton(onClick = model::stopPhoneBrowser) {
                    Text("Close")
                }
            }
        }
        if (state.error != null || state.transcript.error != null) {
            // Only one banner is shown: an app-level error takes precedence over a transcript
            // error. Dismissing it calls clearError.
            MessageBanner(state.error ?: state.transcript.error!!, model::clearError)
        }
        if (state.notice != null) {
            Text(
                text = state.notice,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                color = colors.tertiary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (state.transcript.requests.isNotEmpty()) {
            // One card per pending request, in list order; each answers through the view model.
            for (request in state.transcript.requests) {
                RequestCard(request, model)
            }
        }
        if (state.queuedText.isNotBlank()) {
            // Shows at most the first 100 characters of the queued text.
            Text(
                text = "Queued \u00b7 ${state.queuedText.take(100)}",
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                color = colors.primary,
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
                    // Each chip shows up to 18 characters of the name; tapping it removes that
                    // attachment by id.
                    AttachmentChip(attachment, model)
                }
            }
        }
        Row(
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .fillMaxWidth()
                .background(colors.surface, RoundedCornerShape(16.dp))
                .border(1.dp, colors.outline.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
                .padding(end = 6.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            // The plus button opens the attachment menu; each menu item either launches a picker
            // directly or sets one of the flags handled above.
            AttachButton(menuExpanded, colors) {
                AttachmentMenu(menuExpanded, state, chooser, model, imageConfirmOpen, filePickerOpen, pickedFor, pendingVoiceOpen, serverDictationOpen)
            }
            TextField(
                value = state.draft,
                onValueChange = model::draft,
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodyLarge,
                placeholder = { ComposerPlaceholder(state, colors) },
                maxLines = 6,
                shape = RoundedCornerShape(16.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )
            // The stop button appears only while running with a blank draft. Typing during a run
            // brings back the send button, which is then labelled as queueing.
            if (state.transcript.running && state.draft.isBlank()) {
                IconButton(onClick = model::stop) {
                    StopIcon(colors)
                }
            } else {
                IconButton(
                    onClick = { model.submit() },
                    enabled = !state.sending && !state.loadingChat &&
                        (state.draft.isNotBlank() || state.attachments.isNotEmpty())
                ) {
                    SendIcon(state, colors)
                }
            }
        }
    }
}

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

/**
 * Anchors the dropdown to the plus button; the menu content is supplied by the caller and runs in
 * the dropdown's ColumnScope.
 */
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

/**
 * Attachment and voice menu. "Add files or photos" launches the document picker straight away for
 * any type, tags the current contextId, and stays available in demo mode. The other four need a
 * client outside demo mode; they only close the menu and set a flag, which an effect in
 * bottomBarContent or ChatScreen then acts on.
 */
@Composable
private fun ColumnScope.AttachmentMenu(
    menuExpanded: MutableState<Boolean>,
    state: AppState,
    imagePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    model: AppViewModel,
    imageConfirmOpen: MutableState<Boolean>,
    filePickerOpen: MutableState<Boolean>,
    pendingAttachmentContextId: MutableState<String>,
    pendingVoiceOpen: MutableState<Boolean>,
    serverDictationOpen: MutableState<Boolean>,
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
    DropdownMenuItem(
        leadingIcon = { Icon(Icons.Rounded.Mic, null) },
        text = { Text("Voice conversation") },
        enabled = !state.demo && model.client != null,
        onClick = {
            menuExpanded.value = false
            pendingVoiceOpen.value = true
        },
    )
    DropdownMenuItem(
        leadingIcon = { Icon(Icons.Rounded.GraphicEq, null) },
        text = { Text("Dictate on the server") },
        enabled = !state.demo && model.client != null,
        onClick = {
            menuExpanded.value = false
            serverDictationOpen.value = true
        },
    )
}

@Composable
private fun ComposerPlaceholder(state: AppState, scheme: ColorScheme) {
    // The placeholder switches to "Queue a message" while a run is in progress, matching the send
    // button's queue label.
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
private fun SendIcon(state: AppState, scheme: ColorScheme) {
    // Shows a small spinner while a send is in flight. Otherwise the icon is primary only for a
    // non-blank draft, so a send with attachments alone shows a muted but enabled icon.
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
private fun screenContent(
    padding: PaddingValues,
    state: AppState,
    selectedProfile: Profile?,
    model: AppViewModel,
    listState: LazyListState,
    groups: List<ChatTranscriptItem>,
    activeTurnId: String?,
    followOutput: Boolean,
    onFollowOutputChange: (Boolean) -> Unit,
    onPreviewFile: (WorkspaceFileReference) -> Unit,
    colors: ColorScheme,
) {
    // ChatItemContent receives the groups, the active turn id and the preview callback; each list
    // row draws through it by its index.
    val content = ChatItemContent(groups, state, activeTurnId, onPreviewFile, model)
    // While a chat is loading, the list is shown even when empty, so the loading bar has somewhere
    // to appear.
    if (state.transcript.messages.isEmpty() && !state.loadingChat) {
        ChatEmpty(selectedProfile?.displayName ?: "Hermes", Modifier.fillMaxSize().padding(padding), model)
    } else {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            if (state.hasOlderMessages) {
                item { chatLoadOlderItem(state, onFollowOutputChange, model, this) }
            }
            if (state.loadingChat) {
                item { chatLoadingBar(colors, this) }
            }
            // Keys are prefixed with contextId, so rows from two conversations never share a key
            // while the list switches between them.
            itemsIndexed(items = groups, key = { _, item -> chatItemKey(state, item) }) { index, _ ->
                with(content) { Content(index) }
            }
            // A one-dp spacer with a stable key, the target of scrollToItem(itemCount) in
            // ChatScreen.
            item(key = "${state.contextId}:end") { Spacer(Modifier.height(1.dp)) }
        }
    }
}

@Composable
fun chatLoadOlderItem(
    state: AppState,
    onFollowOutputChange: (Boolean) -> Unit,
    model: AppViewModel,
    scope: LazyItemScope
) {
    // Following the output stops before older messages are requested, so the prepended page
    // doesn't scroll the list to the bottom. The button stays disabled while the state reports
    // loading.
    TextButton(
        onClick = { onFollowOutputChange(false); model.loadOlderMessages() },
        enabled = !state.loadingOlder,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(if (state.loadingOlder) "Loading…" else "Load earlier messages")
    }
}

@Composable
fun chatLoadingBar(scheme: ColorScheme, scope: LazyItemScope) {
    LinearProgressIndicator(
        modifier = Modifier.fillMaxWidth(),
        color = scheme.primary,
        trackColor = scheme.surface
    )
}

fun chatItemKey(state: AppState, item: ChatTranscriptItem): String {
    // Joins the conversation and item ids. For example, contextId "abc" and item id "42" give
    // "abc:42".
    return "${state.contextId}:${item.id}"
}

fun hideAttachMenu(state: MutableState<Boolean>) {
    // Like the other hide helpers, this closes the given flag through writeFlag.
    writeFlag(state, false)
}

fun requestAudioPermission(launcher: ManagedActivityResultLauncher<String, Boolean>) {
    // Starts the system prompt for microphone permission; the result goes to the launcher's own
    // callback.
    launcher.launch(Manifest.permission.RECORD_AUDIO)
}

/**
 * Replaces the draft through model.draft and then closes the given flag; nothing is submitted.
 */
fun submitDraft(model: AppViewModel, state: MutableState<Boolean>, text: String) {
    model.draft(text)
    writeFlag(state, false)
}

fun hideEditSheet(state: MutableState<Boolean>) {
    writeFlag(state, false)
}

fun appendDraft(model: AppViewModel, state: AppState, sheetOpen: MutableState<Boolean>, text: String) {
    val base = state.draft
    // Blank parts are dropped before joining with one space. For example, "hello" plus "world"
    // gives "hello world", "" plus "world" gives "world", and two blanks give "". Neither part is
    // trimmed.
    model.draft(listOf(base, text).filter { it.isNotBlank() }.joinToString(" "))
    writeFlag(sheetOpen, false)
}

fun hideRefreshPanel(state: MutableState<Boolean>) {
    writeFlag(state, false)
}

fun refreshAndClose(model: AppViewModel, state: MutableState<Boolean>) {
    // The panel flag is cleared before the refresh is requested.
    writeFlag(state, false)
    model.refresh()
}

fun hideSessions(state: MutableState<Boolean>) {
    writeFlag(state, false)
}

fun reconnect(model: AppViewModel) {
    // Calls reconnect on the view model without touching any flag, unlike onReconnectClick.
    model.reconnect()
}

fun hideMenu(state: MutableState<Boolean>) {
    writeFlag(state, false)
}

fun hideModelSheet(state: MutableState<Boolean>) {
    writeFlag(state, false)
}

@Composable
fun chatModelSheet(
    model: AppViewModel,
    state: AppState,
    sheetOpen: MutableState<Boolean>,
    scope: ColumnScope
) {
    val client = model.client
    if (client != null) Box(Modifier.fillMaxHeight(0.9f)) {
        ModelsScreen(client, state.profile, onBack = { writeFlag(sheetOpen, false) }, onSelect = { id, provider ->
            model.changeModel(id, provider)
            writeFlag(sheetOpen, false)
        })
    } else Text("Connect a server to choose a model.", modifier = Modifier.padding(24.dp))
}

@Composable
private fun ChatEmpty(name: String, modifier: Modifier, model: AppViewModel) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text("No messages", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

// User messages sit right-aligned in a bubble; every other role is shown as plain selectable text.
@Composable
internal fun ChatMessageView(message: ChatMessage) {
    val colors = MaterialTheme.colorScheme
    if (message.role == "user") {
        // The user's text passes through PhoneBrowserPrompt.displayText once per distinct text,
        // not on every recomposition.
        val body = remember(message.text) { PhoneBrowserPrompt.displayText(message.text) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Bubbles are capped at 340 dp wide. The small 4 dp corner is the bottom-end one,
            // which points toward the right-aligned edge.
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
            Text(
                message.text,
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Adapts one pending request to PendingRequestView. Each callback forwards the same JSONObject to
 * model.answer, and flags mark whether the answer is a question reply or a secret.
 */
@Composable
private fun RequestCard(request: JSONObject, model: AppViewModel) {
    // All three callbacks answer the same request object: an approval choice, a question's
    // answer with its question id, or a secret (empty when skipped).
    PendingRequestView(
        request = request,
        onApproval = { choice -> model.answer(request, choice) },
        onAnswer = { answer, questionId ->
            model.answer(request, answer, question = true, questionId = questionId)
        },
        onSecret = { secret -> model.answer(request, secret, secret = true) },
    )
}

// Readers and writers for the chat screen's remembered state, plus the callbacks that stage
// picked files, submit or update the draft, and clear the open workspace file reference.

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Shared setter for the menu, sheet and dialog flags; every helper above that closes or opens
 * something goes through it.
 */
internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readWorkspaceFile(state: MutableState<WorkspaceFileReference?>): WorkspaceFileReference? = state.value

/**
 * Writing null is how the preview closes: ChatScreen shows the chat again on its next composition.
 */
private fun setWorkspaceFile(state: MutableState<WorkspaceFileReference?>, value: WorkspaceFileReference?) {
    state.value = value
}

private fun readString(state: State<String>): String = state.value

// Only stages the picked files if the stream they were picked for is still the current one.
internal fun stageIfMatched(
    model: AppViewModel,
    pickedFor: MutableState<String>,
    currentStream: State<String>,
    uris: List<Uri>,
) {
    // Compares the two values as plain strings at callback time. For example, files picked for
    // "c1" while "c2" is current are not staged, and the list is dropped.
    if (readString(pickedFor) == readString(currentStream)) {
        model.stageFiles(uris)
    }
}

internal fun submitText(model: AppViewModel, text: String) {
    // Passes explicit text to submit, unlike the send button, which calls submit() with no
    // argument.
    model.submit(text)
}

internal fun updateDraft(model: AppViewModel, text: String) {
    // Replaces the whole draft with the given text.
    model.draft(text)
}

/**
 * Writing null closes the open reference, so readWorkspaceFile then returns null.
 */
internal fun clearReference(state: MutableState<WorkspaceFileReference?>) {
    // Clears the preview reference through setWorkspaceFile.
    setWorkspaceFile(state, null)
}
