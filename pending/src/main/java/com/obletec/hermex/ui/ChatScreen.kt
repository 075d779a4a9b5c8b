package com.obletec.hermex.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.ui.features.FilePreviewScreen
import com.obletec.hermex.ui.features.ProjectMoveDialog
import com.obletec.hermex.ui.features.WorkspaceFileReference
import com.obletec.hermex.voice.ServerDictationSheet
import com.obletec.hermex.voice.VoiceController
import com.obletec.hermex.voice.VoiceConversationSheet
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    state: AppState,
    vm: AppViewModel,
) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // Keying on the context id gives each chat its own scroll position instead of carrying the
    // previous chat's offset over.
    val listState = key(state.contextId) { rememberLazyListState() }
    val groups = remember(state.transcript.messages) {
        groupChatTranscript(state.transcript.messages)
    }
    // Only the last agent turn counts as active, and only while the transcript is running.
    val activeTurnId = if (state.transcript.running) groups.lastOrNull { it is AgentTurn }?.id else null
    // Sheet and dialog flags keyed on the context id reset when the chat changes; menuOpen and
    // micPermitted are not keyed and survive a switch.
    var followOutput by remember(state.contextId) { mutableStateOf(true) }
    val selectedProfile = state.profiles.firstOrNull { it.id == state.profile }
    var menuOpen by remember { mutableStateOf(false) }
    var voiceOpen by remember(state.contextId) { mutableStateOf(false) }
    var sheetOpen by remember(state.contextId) { mutableStateOf(false) }
    var projectMoveOpen by remember(state.contextId) { mutableStateOf(false) }
    var serverDictationOpen by remember(state.contextId) { mutableStateOf(false) }
    var runtimeControlsOpen by remember(state.contextId) { mutableStateOf(false) }
    var phoneBrowserOpen by remember(state.contextId) { mutableStateOf(false) }
    var previewFile by remember(state.contextId) { mutableStateOf<WorkspaceFileReference?>(null) }
    BackHandler(previewFile != null) { previewFile = null }
    var micPermitted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    var pendingVoiceOpen by remember(state.contextId) { mutableStateOf(false) }
    val micLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        micPermitted = granted
    }
    // The picker result can arrive after the chat has changed, so the callback reads the context
    // id current at that moment.
    val contextIdState = rememberUpdatedState(state.contextId)
    var pickedFiles by remember { mutableStateOf<List<Uri>?>(null) }
    val chooser = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        pickedFiles = uris
        vm.attachFiles(contextIdState.value, uris)
    }
    // A new controller is built per chat; the DisposableEffect below stops the old one when it is
    // replaced or the screen leaves.
    val voice = remember(state.contextId) {
        VoiceController(
            context = context,
            onUserText = { vm.submitVoice(it) },
            onVoiceError = { vm.reportVoiceError(it) },
        )
    }
    DisposableEffect(voice) {
        onDispose { voice.stop() }
    }
    // Voice switches to manual review whenever any request is pending.
    LaunchedEffect(voice, state.transcript.requests.size) {
        voice.manualReview = state.transcript.requests.isNotEmpty()
    }
    // A serial of 0 means no completion yet. The reply is spoken only with the voice sheet open,
    // no error, and no queued text still to send.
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
    LaunchedEffect(state.transcript.error) {
        if (state.transcript.error != null) {
            // Pause rather than stop keeps the voice sheet open so the user can resume after
            // reviewing.
            voice.pause("The response was interrupted. Review the chat before continuing.")
        }
    }
    LaunchedEffect(state.error) {
        state.error?.let { message ->
            voice.pause("Review the chat before continuing: $message")
        }
    }
    LaunchedEffect(state.notice) {
        // Matches the notice text exactly; changing the wording where it is set stops this from
        // closing voice.
        if (state.notice == "Voice stopped") {
            voice.stop()
            voiceOpen = false
        }
    }
    LaunchedEffect(state.voiceRequested) {
        // Consuming the request clears the flag so voice opens once per request.
        if (state.voiceRequested) {
            voiceOpen = true
            vm.consumeVoiceRequest()
        }
    }
    // Content invalidations drive following: a new transcript item, a prepend,
    // or a streaming reply that grows by a whole 128-character chunk scrolls
    // the viewport to the bottom while it is following the output.
    val transcriptTail = state.transcript.messages.lastOrNull()
    // Rows above the groups: one for "older messages" and one for the loading row, so itemCount
    // indexes past every group.
    val olderRows =
        (if (state.hasOlderMessages) 1 else 0) + (if (state.loadingChat) 1 else 0)
    val itemCount = olderRows + groups.size
    // Each finished user scroll decides whether the list keeps following the output.
    LaunchedEffect(listState) {
        // drop(1) skips the initial false, so only a finished scroll can change following;
        // stopping at the bottom resumes it, stopping above it ends it.
        snapshotFlow { listState.isScrollInProgress }.drop(1).collectLatest { scrolling ->
            if (!scrolling) followOutput = !listState.canScrollForward
        }
    }
    // followOutput is a key so following scrolls to the bottom as soon as it turns back on. With
    // the tail at 300 characters the key is 2, rising to 3 at 384.
    LaunchedEffect(
        state.contextId, groups.size, olderRows, transcriptTail?.text?.length?.div(128),
        followOutput,
    ) {
        // A scroll in progress is never interrupted, so a user drag wins over following.
        if (
            groups.isNotEmpty() &&
            followOutput &&
            !listState.isScrollInProgress
        ) {
            listState.scrollToItem(itemCount)
        }
    }
    // The preview replaces the whole screen; the early return means none of the sheets below are
    // composed while it shows.
    if (previewFile != null && vm.client != null) {
        // Voice is paused while the preview is shown.
        LaunchedEffect(previewFile) { voice.pause("File preview") }
        FilePreviewScreen(
            client = vm.client!!,
            profile = state.profile,
            target = previewFile!!,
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
    if (voiceOpen) {
        VoiceConversationSheet(
            controller = voice,
            onDismiss = { voiceOpen = false },
            onRequestMic = { micLauncher.launch(Manifest.permission.RECORD_AUDIO) },
            micPermitted = micPermitted,
            onSendText = {
                voiceOpen = false
                vm.sendMessage(it)
            },
        )
    }
    if (serverDictationOpen && vm.client != null) {
        ServerDictationSheet(
            client = vm.client!!,
            profile = state.profile,
            onDismiss = { serverDictationOpen = false },
            onTranscript = { spoken ->
                serverDictationOpen = false
                vm.appendDictatedText(state.contextId, spoken)
            },
        )
    }
    if (projectMoveOpen && vm.client != null && state.session != null) {
        ProjectMoveDialog(
            client = vm.client!!,
            session = state.session!!,
            onDismiss = { projectMoveOpen = false },
            onMoved = {
                projectMoveOpen = false
                vm.reloadWorkspace()
            },
        )
    }
    if (runtimeControlsOpen && vm.client != null && state.session != null) {
        RuntimeControlsSheet(
            client = vm.client!!,
            session = state.session!!,
            onDismiss = { runtimeControlsOpen = false },
            onChanged = { vm.reloadWorkspace() },
        )
    }
    if (phoneBrowserOpen) {
        PhoneBrowserSheet(state = state, model = vm, onDismiss = { phoneBrowserOpen = false })
    }
    if (sheetOpen) {
        // Skipping the partial state opens the sheet fully expanded.
        ModalBottomSheet(
            onDismissRequest = { sheetOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            modalSheetContent(state, vm, sheetOpen)
        }
    }
}
