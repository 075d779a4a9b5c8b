package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stateless composable content shared by the projects screen.
object ComposableSingletonsProjectsScreen {

    /**
     * Each val holds one stateless lambda, so callers reuse the same instance rather than building
     * new content on each composition. The description is the only text screen readers get for
     * this icon.
     */
    internal val createProjectIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = "Create project"
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as lazy list item content.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
        FeatureLoading()
    }

    internal val noProjectsItem: @Composable LazyItemScope.() -> Unit = @Composable {
        FeatureEmpty(
            "No projects yet",
            "Create a project to organize your sessions."
        )
    }

    internal val renameLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Rename")
    }

    /**
     * The error color is read from the active theme at composition, marking this as the
     * destructive choice.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Delete",
            color = MaterialTheme.colorScheme.error
        )
    }

    internal val noSessionsItem: @Composable LazyItemScope.() -> Unit = @Composable {
        FeatureEmpty(
            "No sessions in this project",
            "Move a session here from its menu."
        )
    }

    internal val nameLabel: @Composable () -> Unit = @Composable {
        Text("Name")
    }

    internal val folderPathHint: @Composable () -> Unit = @Composable {
        // This is display text only; nothing here checks the entered path.
        Text("An existing absolute folder path, e.g. /workspace/my-project")
    }

    internal val folderLabel: @Composable () -> Unit = @Composable {
        Text("Folder on your host")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    internal val moveToProjectTitle: @Composable () -> Unit = @Composable {
        Text("Move to project")
    }

    internal val noProjectLabel: @Composable () -> Unit = @Composable {
        Text("No project")
    }

    internal val moveCancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }
}
