/*
 * Renders one chat transcript row, chosen by its index. An AgentTurn becomes an AgentTurnView and
 * a MessageItem becomes a ChatMessageView.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.ui.features.WorkspaceFileReference

/**
 * The caller supplies the rows and the shared state. Content is then called once per index, so
 * items must match the list's item count.
 */
internal class ChatItemContent(
    private val items: List<ChatTranscriptItem>,
    private val appState: AppState,
    private val activeTurnId: String?,
    private val previewState: (WorkspaceFileReference) -> Unit,
    private val vm: AppViewModel,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // items[index] throws if the index is outside items. A turn is marked running only when
        // its id equals activeTurnId, so a null activeTurnId marks no turn as running.
        when (val item = items[index]) {
            is AgentTurn ->
                AgentTurnView(
                    messages = item.messages,
                    showActivityDetails = appState.showActivityDetails,
                    running = item.id == activeTurnId,
                    onMedia = remember(previewState, vm, appState) {
                        // remember keyed on these three values builds a new handler only when one
                        // of them changes. For example, a new AppState instance gives a new
                        // handler.
                        PreviewPathHandler(vm, appState, previewState)
                    },
                )
            is MessageItem -> ChatMessageView(item.message)
        }
    }
}
