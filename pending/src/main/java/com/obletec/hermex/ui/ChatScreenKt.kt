package com.obletec.hermex.ui

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Commit
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Insights
import androidx.compose.material.icons.rounded.IosShare
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.Web
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.Destination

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
    pickerShown: MutableState<Boolean>,
    exportShown: MutableState<Boolean>,
    context: Context,
    menuExpanded: MutableState<Boolean>,
) {
                        // Stop appears only while a run is in progress. When idle it is absent
                        // rather than disabled.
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
                        // The label and icon both follow showActivityDetails. While details are
                        // shown, the item reads "Hide" with the VisibilityOff icon.
                        DropdownMenuItem({ Text(activityDetailsLabel(state)) }, { toggleActivityDetails(model, state, menuExpanded) }, leadingIcon = { activityDetailsIcon(state) })
                        DropdownMenuItem(
                            { Text("Rename session") },
                            { closeMenuShowDialog(menuExpanded, dialogShown) },
                            leadingIcon = { Icon(Icons.Rounded.Edit, null) },
                        )
                        // Export needs a session and is unavailable in demo mode.
                        DropdownMenuItem(
                            { Text("Export as…") },
                            { closeMenuShowSheet(menuExpanded, sheetShown) },
                            leadingIcon = { Icon(Icons.Rounded.IosShare, null) },
                            enabled = state.session != null && !state.demo,
                        )
                        // Demo mode ignores server info, so demo sessions never offer
                        // auth-dependent actions.
                        val info = if (state.demo) null else state.info
                        val auth = model.client
                        // Enabled only when the server reports that auth is required, nothing is
                        // loading, and a non-legacy client exists. In demo mode info is forced to
                        // null, so the item is always disabled there.
                        val canAuth = info != null && info.authRequired && !state.loading && auth != null && !auth.isLegacy
                        DropdownMenuItem({ Text(phoneBrowserLabel(state)) }, { closeMenuThenSetFlag3(menuExpanded, pickerShown) }, leadingIcon = { Icon(Icons.Rounded.Web, null) }, enabled = canAuth)
                        // Sharing and clearing both need a session and are blocked while a run is
                        // in progress, so the transcript does not change underneath them.
                        DropdownMenuItem({ Text("Prepare and share") }, { closeMenuThenSetFlag4(menuExpanded, exportShown) }, leadingIcon = { Icon(Icons.Rounded.Share, null) }, enabled = state.session != null && !state.transcript.running)
                        DropdownMenuItem({ Text("Clear conversation") }, { runModelActionFromMenu(model, menuExpanded) }, leadingIcon = { Icon(Icons.Rounded.DeleteSweep, null) }, enabled = state.session != null && !state.transcript.running)
                        DropdownMenuItem(
                            { Text("Context & usage") },
                            { openContextFromMenu(state, context, menuExpanded) },
                            leadingIcon = { Icon(Icons.Rounded.Insights, null) },
                        )
                        DropdownMenuItem({ Text("Other model…") }, { runOtherModelActionFromMenu(model, menuExpanded) }, leadingIcon = { Icon(Icons.Rounded.Psychology, null) })
}

/**
 * The menu is closed before stop() is called, so it does not stay open while the run stops.
 */
private fun stopRunAndCloseMenu(model: AppViewModel, menuExpanded: MutableState<Boolean>) {
    menuExpanded.value = false
    model.stop()
}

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
    // The new value is the inverse of the showActivityDetails captured when the menu was composed.
    // A click therefore flips whatever the label showed.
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
    // Active is checked before trusted, so a browser that is both active and allowed shows only
    // "active".
    state.phoneBrowserActive -> "Phone browser · active"
    state.phoneBrowserTrusted -> "Phone browser · allowed"
    else -> "Phone browser"
}
