package com.obletec.hermex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.ui.features.WorkspaceFileReference

private class ChatItemContent(
    private val items: List<ChatTranscriptItem>,
    private val appState: AppState,
    private val activeTurnId: String?,
    private val previewState: MutableState<WorkspaceFileReference?>,
    private val vm: AppViewModel,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        when (val item = items[index]) {
            is AgentTurn ->
                AgentTurnView(
                    turn = item.messages,
                    showActivityDetails = appState.showActivityDetails,
                    isActive = item.id == activeTurnId,
                    onPath = remember(previewState, vm, appState) {
                        PreviewPathHandler(vm, appState, previewState)
                    },
                )
            is MessageItem -> ChatMessageView(item.message)
        }
    }
}
