/*
 * Keeps the project move dialog's fixed title, "No project" label and Cancel label as lambdas
 * built once, which ProjectMoveDialog hands straight to AlertDialog, MoveChoice and TextButton.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stateless composable content of the project move dialog.
object ProjectMoveDialogSingletons {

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
