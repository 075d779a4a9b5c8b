/*
 * Holds fixed icon, text and label slot content for the home screen as lambdas stored in one
 * Kotlin object, so screen composables can pass the same references into button, dialog and
 * lazy-list slots instead of building new lambdas. Each value is created once, when the object is
 * first accessed, and has no state of its own. The receiver type of each lambda decides where it
 * fits: plain ones go into ordinary slots, RowScope ones into button content, and LazyItemScope
 * ones into lazy-list item blocks.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Archive
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Forum
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared slot lambdas for the home screen, created once and reused across
 * recompositions.
 */
internal object HomeScreenSingletons {
    /**
     * Icons with a description string are announced by accessibility services, and the explicit
     * sizes fix their dimensions in the toolbar regardless of the slot's default.
     */
    val newChatIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Add, "New chat", Modifier.size(26.dp)) }
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Search, "Search chats", Modifier.size(22.dp)) }
    val toolsIcon: @Composable () -> Unit = { Icon(Icons.Rounded.MoreHoriz, "Tools and settings", Modifier.size(24.dp)) }
    val addServerText: @Composable () -> Unit = { Text("Add server") }
    val exitPreviewText: @Composable () -> Unit = { Text("Exit preview") }
    /**
     * A null content description marks the icon as decorative, so screen readers skip it and rely
     * on nearby text.
     */
    val smartToyIcon: @Composable () -> Unit = { Icon(Icons.Rounded.SmartToy, null, Modifier.size(16.dp)) }
    val arrowDownIcon: @Composable () -> Unit = { Icon(Icons.Rounded.KeyboardArrowDown, null, Modifier.size(14.dp)) }
    val manageBotsText: @Composable () -> Unit = { Text("Manage bots") }
    val searchChatsAndMessagesText: @Composable () -> Unit = { Text("Search chats and messages") }
    val closeSearchIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Close, "Close search") }

    /**
     * The RowScope receiver matches the content parameter type of Material 3 buttons, so the
     * lambda can be passed directly without wrapping.
     */
    val retryText: @Composable RowScope.() -> Unit = { Text("Retry") }
    /**
     * The LazyItemScope receiver matches LazyListScope.item content, so the label can be handed
     * straight to an item call.
     */
    val pinnedLabel: @Composable LazyItemScope.() -> Unit = { ChatSectionLabel("Pinned") }
    val saveText: @Composable RowScope.() -> Unit = { Text("Save") }
    val renameChatText: @Composable () -> Unit = { Text("Rename chat") }
    val cancelText: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val titleText: @Composable () -> Unit = { Text("Title") }
    val permanentDeleteText: @Composable () -> Unit =
        { Text("Permanently delete this conversation and its history from the server.") }
    val deleteChatText: @Composable () -> Unit = { Text("Delete chat?") }
    val manageText: @Composable RowScope.() -> Unit = { Text("Manage") }
    val forumIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Forum, null) }
    val allChatsText: @Composable () -> Unit = { Text("All chats") }
    /**
     * No progress value is passed, so the indicator is indeterminate and animates continuously
     * while shown.
     */
    val linearProgress: @Composable LazyItemScope.() -> Unit = { LinearProgressIndicator(Modifier.fillMaxWidth()) }
    val archiveIcon: @Composable () -> Unit = { Icon(Icons.Rounded.Archive, null) }
    val refreshText: @Composable () -> Unit = { Text("Refresh") }
    val projectsLabel: @Composable LazyItemScope.() -> Unit = { ChatSectionLabel("Projects") }
    val workspaceFoldersLabel: @Composable LazyItemScope.() -> Unit = { ChatSectionLabel("Workspace folders") }
    /**
     * The typography and colour lookups run when the lambda is composed, not when it is created,
     * so the text follows the current theme even though the lambda itself is shared.
     */
    val noProjectsText: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No projects for this bot. Add a project in Manage.",
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
