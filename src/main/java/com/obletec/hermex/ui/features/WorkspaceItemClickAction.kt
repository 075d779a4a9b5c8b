/*
 * Handles a tap on one workspace entry by writing into MutableStates that the caller owns. Which
 * branch runs decides which state changes: the error message, the current relative folder, or the
 * file to preview.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient

// Tap handler for a workspace entry: opens folders, previews files, rejects links outside the workspace.
internal class WorkspaceItemClickAction(
    private val outside: Boolean,
    private val directory: Boolean,
    private val name: String,
    private val client: HermesClient,
    private val legacySessionId: String?,
    private val errorState: MutableState<String?>,
    private val relativeState: MutableState<String>,
    private val rootState: MutableState<String>,
    private val previewState: MutableState<WorkspaceFileReference?>,
) : () -> Unit {
    override fun invoke() {
            // The outside-workspace check comes first, so such entries never open or preview, even
            // if they are directories.
            if (outside) {
                errorState.value = "This link points outside the session's workspace."
            } else if (directory) {
                // Appends the name to the current relative path, e.g. "" plus "src" gives "src",
                // and "src" plus "main" gives "src/main".
                relativeState.value = if (relativeState.value.isEmpty()) name else "${relativeState.value}/$name"
            } else {
                val relative = if (relativeState.value.isEmpty()) name else "${relativeState.value}/$name"
                workspacePath("", relative)
                // Legacy clients get an empty absolute path and the legacy session id. Other
                // clients get an absolute path built by workspacePath from the root state, and no
                // session id.
                val absolute = if (client.isLegacy) "" else workspacePath(rootState.value, relative)
                previewState.value = WorkspaceFileReference(name, relative, absolute, if (client.isLegacy) legacySessionId else null)
            }
        }
}
