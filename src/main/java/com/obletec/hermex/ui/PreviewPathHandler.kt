/*
 * Turns a media path from an agent turn into a WorkspaceFileReference and hands it to the preview
 * callback. Both relativePath and hostPath get the raw path. The name is the text after the last
 * '/', so "out/img/a.png" gives "a.png", and a path with no slash is its own name.
 */
package com.obletec.hermex.ui

import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.ui.features.WorkspaceFileReference

internal class PreviewPathHandler(
    private val vm: AppViewModel,
    private val appState: AppState,
    private val previewState: (WorkspaceFileReference) -> Unit,
) : (String) -> Unit {
    override fun invoke(path: String) {
        previewState(
            WorkspaceFileReference(
                name = path.substringAfterLast('/'),
                relativePath = path,
                hostPath = path,
                // The session id is only passed on for legacy clients.
                legacySessionId = appState.session?.id.takeIf { vm.client?.isLegacy == true },
            ))
    }
}
