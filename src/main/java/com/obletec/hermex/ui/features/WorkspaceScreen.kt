/*
 * Browses a profile's workspace folder by folder through HermesClient and can switch to a file
 * preview or a git view. WorkspaceScreen holds the root, the current relative folder, the listing,
 * and the preview and git flags. A LaunchedEffect reloads the listing whenever the folder, the
 * refresh tick or the session changes. Legacy clients list by session id and relative path, while
 * other clients first look up the profile's root path from profiles.list and then list absolute
 * paths built by workspacePath. Each row goes to WorkspaceItemContent together with the shared
 * state holders, so a row can open a subfolder, start a preview or report an error.
 */
package com.obletec.hermex.ui.features

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.isActive

import org.json.JSONObject

/**
 * Joins a root and a relative path, so root "/srv/ws/" with "docs/a.txt" gives
 * "/srv/ws/docs/a.txt". Only whole ".." segments are refused, so "a/../b" throws but "a/..b"
 * passes.
 */
fun workspacePath(root: String, relative: String): String {
    // Rejects absolute, home-relative and parent-traversing references.
    if (
        relative.startsWith('/') ||
        relative.startsWith('~') ||
        relative.contains('\u0000') ||
        relative.contains('\\') ||
        relative.split('/').any { it == ".." }
    ) {
        throw IllegalArgumentException("Invalid file reference")
    }
    // Trimming trailing slashes from the root avoids a double slash at the join, and a blank
    // relative path yields the bare root, such as "/srv/ws".
    return "${root.trimEnd('/')}${if (relative.isBlank()) "" else "/$relative"}"
}

/**
 * A row counts as a directory if any of the three flag spellings reads true or its type text is
 * "dir".
 */
fun workspaceIsDirectory(row: JSONObject): Boolean =
    flag(row, "isDirectory") ||
        flag(row, "is_directory") ||
        flag(row, "is_dir") ||
        text(row, "type") == "dir"

@Composable
fun WorkspaceScreen(
    client: HermesClient,
    profile: String,
    onBack: () -> Unit,
    initialPath: String? = null,
) {
    // Root resets when client, profile or initialPath changes, but relative and files reset only
    // on client or profile. Loading, error and tick are kept across all of these changes.
    val rootState = remember(client, profile, initialPath) { mutableStateOf(initialPath.orEmpty()) }
    var root by rootState
    val relativeState = remember(client, profile) { mutableStateOf("") }
    var relative by relativeState
    var files by remember(client, profile) { mutableStateOf(emptyList<JSONObject>()) }
    var loading by remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var tick by remember { mutableIntStateOf(0) }
    val sessionId = client.currentSession?.id
    // Keying on sessionId closes any open preview when the current session changes.
    val previewState = remember(client, profile, initialPath, sessionId) {
        mutableStateOf<WorkspaceFileReference?>(null)
    }
    var preview by previewState
    var gitOpen by remember { mutableStateOf(false) }

    BackHandler(enabled = preview != null) { preview = null }
    BackHandler(enabled = gitOpen) { gitOpen = false }
    // Stays disabled while git or a preview is open, so Back closes those views first. Otherwise
    // it goes up one level, from "a/b" to "a" and then to "".
    BackHandler(enabled = relative.isNotEmpty() && !gitOpen && preview == null) {
        relative = relative.substringBeforeLast('/', "")
    }

    // Changing any key cancels the running load and starts a new one, and bumping tick forces a
    // reload of the same folder.
    LaunchedEffect(client, profile, relative, tick, sessionId) {
        loading = true
        error = null
        try {
            if (client.isLegacy && sessionId.isNullOrBlank()) {
                throw IllegalStateException("Open a session to browse its workspace.")
            }

            // Only runs while root is empty, so the profile lookup happens once per reset of
            // rootState.
            if (!client.isLegacy && root.isEmpty()) {
                root = rows(
                    client.call("profiles.list", body("include_sessions" to false)),
                    "profiles",
                )
                    .firstOrNull { text(it, "name") == profile }
                    ?.let { text(it, "path") }
                    .orEmpty()
                if (root.isEmpty()) {
                    throw IllegalStateException("This Profile has no available workspace.")
                }
            }

            // The check above guarantees sessionId is non-null here, and "." stands for the
            // session's top folder.
            val response = if (client.isLegacy) {
                client.request(
                    "GET",
                    "/api/list",
                    mapOf("session_id" to sessionId!!, "path" to relative.ifEmpty { "." }),
                )
            } else {
                client.request("GET", "/api/fs/list", mapOf("path" to workspacePath(root, relative)))
            }
            val payload = json(response)
            // Any non-empty error field becomes one generic message instead of the host's own
            // text.
            if (text(payload, "error").isNotEmpty()) {
                throw IllegalStateException("The host could not read this folder.")
            }
            // Drops names that could not be appended as a single path segment, then sorts with
            // DirectoriesFirstComparator and breaks ties by name.
            files = rows(payload, "entries")
                .filterNot { name ->
                    val value = text(name, "name")
                    value.isEmpty() ||
                        value == "." ||
                        value == ".." ||
                        value.any { it == '/' || it == '\\' || it == '\u0000' }
                }
                .sortedWith(DirectoriesFirstComparator().thenBy { text(it, "name") })
        } catch (e: Exception) {
            // The message from failure() is shown by FeatureError at the top of the list.
            error = e.failure()
        } finally {
            // A cancelled load leaves loading to the load that replaced it.
            if (isActive) loading = false
        }
    }

    // An open preview replaces the whole screen, and the early return skips the listing.
    preview?.let {
        FilePreviewScreen(
            client = client,
            profile = profile,
            file = it,
            onBack = { preview = null },
        )
        return
    }
    if (gitOpen) {
        GitScreen(
            client = client,
            profile = profile,
            cwd = workspacePath(root, relative),
            onBack = { gitOpen = false },
        )
        return
    }

    // The title shows only the last folder name, and the frame's back arrow goes up one level
    // before it leaves the screen.
    FeatureFrame(
        title = if (relative.isEmpty()) "Workspace" else relative.substringAfterLast('/'),
        subtitle = profile,
        onBack = {
            if (relative.isEmpty()) {
                onBack()
            } else {
                relative = relative.substringBeforeLast('/', "")
            }
        },
        onRefresh = { tick++ },
        actions = {
            if (!client.isLegacy) {
                // Stays disabled until the root has been resolved, because GitScreen needs an
                // absolute cwd.
                IconButton(onClick = { gitOpen = true }, enabled = root.isNotEmpty()) {
                    Icon(Icons.Rounded.AccountTree, "Git changes")
                }
            }
        },
    ) {
        LazyColumn(
            Modifier
                .padding(it)
                .fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // FeatureError's retry reloads the folder by bumping tick.
            item { FeatureError(error) { tick++ } }
            if (loading) item { FeatureLoading() }
            // Only appears after a load that succeeded and returned no rows.
            if (!loading && files.isEmpty() && error == null) item { FeatureEmpty("This folder is empty", "Files created by your agent will appear here.") }
            if (relative.isNotEmpty()) {
                item {
                    TextButton(onClick = { relative = relative.substringBeforeLast('/', "") }) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, null)
                        Spacer(Modifier.width(6.dp))
                        Text("Up")
                    }
                }
            }
            // Rows are keyed by their name and receive the shared state holders, so an item can
            // change the folder, the preview or the error directly.
            items(files.size, key = { text(files[it], "name") }) { index ->
                WorkspaceItemContent(files, index, relativeState, previewState, client, rootState, sessionId.orEmpty(), errorState)
            }
        }
    }
}
