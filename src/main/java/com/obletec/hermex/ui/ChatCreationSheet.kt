/*
 * Shows a bottom sheet for starting a chat, where the user picks a bot profile and a project
 * folder and the button passes both to onCreate. The caller owns the bot selection through
 * currentProfile and onProfileChange. The project choice is kept locally, paired with the profile
 * it was made for, so a choice made under one bot is ignored once currentProfile changes. The
 * caller also supplies the project list, loading flag and error text, and the sheet derives
 * labels, a status line and whether creation is allowed from them. CreationChoice draws both
 * selector buttons, each with an IdentityBadge whose seed starts with identityScope.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.Profile
import com.obletec.hermex.data.ProjectFolder

/**
 * initialProjectId seeds the project choice only on first composition, because the remember below
 * has no key, so later changes to it are not picked up. onCreate receives null as the project when
 * the default workspace is chosen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChatSheet(
    profiles: List<Profile>,
    currentProfile: String,
    projects: List<ProjectFolder>,
    loadingProjects: Boolean,
    projectError: String?,
    initialProjectId: String?,
    onProfileChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onCreate: (profile: String, project: ProjectFolder?) -> Unit,
    identityScope: String = ""
) {
    // Holds the profile id together with the chosen project id, so the sheet can tell whether the
    // project choice belongs to the bot now shown.
    var choice by remember { mutableStateOf(currentProfile to initialProjectId) }
    var botMenuOpen by remember { mutableStateOf(false) }
    // Keyed on currentProfile, so a new profile from the caller recreates this flag as closed.
    var workspaceMenuOpen by remember(currentProfile) { mutableStateOf(false) }

    // Example: if choice is ("a", "p1") and the caller switches currentProfile to "b", this yields
    // null in the same frame, before the effect below resets choice.
    val selectedProjectId = choice.takeIf { it.first == currentProfile }?.second
    val selectedProject = projects.find { it.id == selectedProjectId }
    // True when a project id is chosen but not found in projects, for example an initialProjectId
    // that is not in the list or a list that is still empty while loading.
    val projectUnavailable = selectedProjectId != null && selectedProject == null
    val selectedProfile = profiles.find { it.id == currentProfile }

    // Runs on first composition and on every currentProfile change, and drops a project choice
    // made for another profile when the caller changes the bot from outside this sheet.
    LaunchedEffect(currentProfile) {
        if (choice.first != currentProfile) choice = currentProfile to null
    }

    // skipPartiallyExpanded opens the sheet fully instead of stopping at half height.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("New chat", style = MaterialTheme.typography.titleLarge)
            Text("Bot", style = MaterialTheme.typography.labelLarge)
            Box(contentAlignment = Alignment.TopStart) {
                // Falls back to the raw profile id as the title when that id is not in profiles,
                // and disables the button when there are no profiles to pick.
                CreationChoice(
                    title = selectedProfile?.displayName ?: currentProfile,
                    seed = identityScope + ":profile:" + currentProfile,
                    icon = Icons.Rounded.SmartToy,
                    enabled = profiles.isNotEmpty(),
                    onClick = { botMenuOpen = true },
                    modifier = Modifier.testTag("newChatBot"),
                )
                // Caps the menu height so a long profile list scrolls inside it.
                DropdownMenu(expanded = botMenuOpen, onDismissRequest = { botMenuOpen = false }, modifier = Modifier.heightIn(max = 300.dp)) {
                    profiles.forEach { profile ->
                        DropdownMenuItem(
                            text = { Text(profile.displayName, overflow = TextOverflow.Ellipsis, maxLines = 2) },
                            onClick = {
                                botMenuOpen = false
                                if (profile.id != currentProfile) {
                                    // Switching bots drops the project choice made for the previous bot.
                                    choice = profile.id to null
                                    // Closes the workspace menu right away instead of waiting for
                                    // the caller to deliver the new currentProfile.
                                    workspaceMenuOpen = false
                                    onProfileChange(profile.id)
                                }
                            },
                            leadingIcon = { IdentityBadge(identityScope + ":profile:" + profile.id, Icons.Rounded.SmartToy, size = 28.dp) },
                            trailingIcon = { if (profile.id == currentProfile) Icon(Icons.Rounded.Check, contentDescription = null) },
                        )
                    }
                }
            }

            Text("Project / workspace", style = MaterialTheme.typography.labelLarge)
            Box(contentAlignment = Alignment.TopStart) {
                // Branch order matters, because projectUnavailable is also true while projects
                // load. Checking loading first shows "Loading project…" instead of "Project
                // unavailable" for a chosen id that has not arrived yet.
                val label = when {
                    loadingProjects && selectedProjectId != null -> "Loading project…"
                    projectUnavailable -> "Project unavailable"
                    selectedProject != null -> selectedProject.name ?: "Default workspace"
                    else -> "Default workspace"
                }
                // The badge seed uses "default" when no project resolves, so the default workspace
                // gets a stable identity.
                CreationChoice(
                    title = label,
                    seed = identityScope + ":project:" + (selectedProject?.id ?: "default"),
                    icon = Icons.Rounded.FolderOpen,
                    enabled = !loadingProjects,
                    onClick = { workspaceMenuOpen = true },
                    modifier = Modifier.testTag("newChatProject"),
                )
                // Also gated on loading, so a menu that is open hides during a reload.
                // workspaceMenuOpen is not cleared, so the menu shows again once loading ends.
                DropdownMenu(
                    expanded = workspaceMenuOpen && !loadingProjects, onDismissRequest = { workspaceMenuOpen = false },
                    modifier = Modifier.heightIn(max = 300.dp),
                ) {
                    // Picking the default workspace stores a null project id tagged with the
                    // current profile.
                    DropdownMenuItem(
                        text = { Text("Default workspace") },
                        onClick = { choice = currentProfile to null; workspaceMenuOpen = false },
                        trailingIcon = { if (selectedProjectId == null) Icon(Icons.Rounded.Check, contentDescription = null) },
                    )
                    // The check mark compares against the resolved project, so when the chosen id
                    // is unavailable neither a project nor the default entry is checked.
                    projects.forEach { project ->
                        DropdownMenuItem(
                            text = {
                                Column {
                                    Text(project.name, overflow = TextOverflow.Ellipsis, maxLines = 2)
                                    // The path line appears only for non-blank paths.
                                    if (project.path.isNotBlank()) Text(project.path, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                            },
                            onClick = { choice = currentProfile to project.id; workspaceMenuOpen = false },
                            leadingIcon = { IdentityBadge(identityScope + ":project:" + project.id, Icons.Rounded.FolderOpen, size = 28.dp) },
                            trailingIcon = { if (project.id == selectedProject?.id) Icon(Icons.Rounded.Check, contentDescription = null) },
                        )
                    }
                }
            }

            // Status line below the workspace selector.
            when {
                // Only the first matching branch shows. A selected project with a blank path
                // matches none, so no status line appears.
                loadingProjects -> LinearProgressIndicator(Modifier.fillMaxWidth())
                projectUnavailable -> Text("Choose an available project or Default workspace to continue.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                projectError != null -> Text(projectError, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                selectedProject != null && selectedProject.path.isNotBlank() -> Text(selectedProject.path, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Reached only when no project id is selected, because an unavailable id is caught
                // above.
                selectedProject == null -> Text("Uses this bot’s default working folder.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // Creation is allowed only when the profile is in profiles, projects are not loading
            // and the chosen project exists. A projectError alone does not block it.
            Button(
                onClick = { onCreate(currentProfile, selectedProject) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = selectedProfile != null && !loadingProjects && !projectUnavailable,
            ) { Text("Create chat") }
        }
    }
}

/**
 * Draws an outlined button with a badge, the title and a down arrow, at least 56 dp high and
 * stretched to full width.
 */
@Composable
private fun CreationChoice(
    title: String,
    seed: String,
    icon: ImageVector,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    OutlinedButton(onClick = onClick, modifier = modifier.fillMaxWidth().heightIn(min = 56.dp), enabled = enabled, shape = MaterialTheme.shapes.small, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            IdentityBadge(seed, icon, size = 30.dp)
            // weight(1f) gives the title the space left over, so long titles wrap to two lines and
            // then ellipsize while the arrow stays visible.
            Text(
                title,
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(20.dp))
        }
    }
}
