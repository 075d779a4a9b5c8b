package com.obletec.hermex.ui

import androidx.compose.runtime.MutableState

import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.ui.features.WorkspaceFileReference

private class PreviewPathHandler(
    private val vm: AppViewModel,
    private val appState: AppState,
    private val previewState: MutableState<WorkspaceFileReference?>,
) : (String) -> Unit {
    override fun invoke(path: String) {
        // The name is the last path segment, so "src/app/Main.kt" gives "Main.kt". A path with no
        // slash is used whole.
        previewState.value =
            WorkspaceFileReference(
                name = path.substringAfterLast('/'),
                path = path,
                sourcePath = path,
                // The session id is only passed on for legacy clients.
                sessionId = appState.session?.id.takeIf { vm.client?.isLegacy == true },
            )
    }
}
