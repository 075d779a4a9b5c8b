package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the Rooms screen's fixed slot contents as single lambda instances that capture nothing, so
 * each use passes the same object. The RowScope and LazyItemScope receivers limit these to row
 * content and lazy-list item slots.
 */
internal object ComposableSingletonsRoomsScreen {
    // Label of the group name field.
    val groupNameText: @Composable () -> Unit = {
        Text("Group name")
    }

    // Label of the New-group action.
    val newGroupText: @Composable () -> Unit = {
        Text("New group")
    }

    // Label of the cancel button.
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    // Empty group-chat state.
    val emptyGroupsItem: @Composable LazyItemScope.() -> Unit = {
        FeatureEmpty("No group chats", "Create a group with two to six bots from this host.")
    }

    // Loading group chats.
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        FeatureLoading()
    }

    // Icon of the New-group action.
    val newGroupIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Add, "New group")
    }
}
