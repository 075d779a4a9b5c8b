package com.obletec.hermex.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.ui.features.ModelsScreen

@Composable
fun chatLoadOlderItem(
    state: AppState,
    state1: MutableState<Boolean>,
    model: AppViewModel,
    scope: LazyItemScope
) {
    // The local loading flag is cleared before older messages are requested. The button stays
    // disabled while the state reports loading.
    TextButton(
        onClick = { setLoadingOlder(state1, false); model.loadOlderMessages() },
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
    // The key joins the context id and the item id, so the same item id under another context gets
    // a different key. Context "a" with item "7" gives "a:7".
    return "${state.contextId}:${item.id}"
}

fun hideAttachMenu(state: MutableState<Boolean>) {
    setAttachSheetOpen(state, false)
}

fun requestAudioPermission(launcher: ManagedActivityResultLauncher<String, Boolean>) {
    launcher.launch(Manifest.permission.RECORD_AUDIO)
}

fun submitDraft(model: AppViewModel, state: MutableState<Boolean>, text: String) {
    // This replaces the whole draft with the text, while appendDraft adds to it.
    model.draft(text)
    setAttachSheetOpen(state, false)
}

fun hideEditSheet(state: MutableState<Boolean>) {
    setEditSheetOpen(state, false)
}

fun appendDraft(model: AppViewModel, state: AppState, state1: MutableState<Boolean>, text: String) {
    val base = state.draft
    // Blank or whitespace-only parts are dropped before joining, so there is never a stray space.
    // "" plus "hi" gives "hi", and "hello" plus "world" gives "hello world".
    model.draft(listOf(base, text).filter { it.isNotBlank() }.joinToString(" "))
    setEditSheetOpen(state1, false)
}

fun hideRefreshPanel(state: MutableState<Boolean>) {
    setRefreshOpen(state, false)
}

fun refreshAndClose(model: AppViewModel, state: MutableState<Boolean>) {
    setRefreshOpen(state, false)
    model.refresh()
}

fun hideSessions(state: MutableState<Boolean>) {
    setSessionsOpen(state, false)
}

fun reconnect(model: AppViewModel) {
    model.reconnect()
}

fun hideMenu(state: MutableState<Boolean>) {
    setMenuOpen(state, false)
}

fun hideModelSheet(state: MutableState<Boolean>) {
    setModelSheetOpen(state, false)
}

@Composable
fun chatModelSheet(
    model: AppViewModel,
    state: AppState,
    state1: MutableState<Boolean>,
    scope: ColumnScope
) {
    val client = model.client
    // The model sheet is shown only with a connected client and is capped at 90% of the height.
    if (client != null) Box(Modifier.fillMaxHeight(0.9f)) {
        // Selecting a model changes it first and then closes the sheet, as back does.
        ModelsScreen(client, state.profile, onBack = { setModelSheetOpen(state1, false) }, onSelect = { id, provider ->
            model.changeModel(id, provider)
            setModelSheetOpen(state1, false)
        })
    } else Text("Connect a server to choose a model.", modifier = Modifier.padding(24.dp))
}

@Composable
private fun ChatEmpty(s: String, modifier: Modifier, model: AppViewModel) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text("No messages", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}
