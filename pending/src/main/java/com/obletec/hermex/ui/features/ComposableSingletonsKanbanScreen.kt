@file:Suppress("UnusedReceiverParameter")

package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Every value here is a composable lambda that captures no state, so each instance is built once
 * and shared by all callers instead of being rebuilt on every recomposition.
 */
internal object ComposableSingletonsKanbanScreen {
    val `lambda-1900424547`: @Composable RowScope.() -> Unit = @Composable {
        Text("Run dispatcher")
    }

    val `lambda-1877472430`: @Composable RowScope.() -> Unit = @Composable {
        Text("Move")
    }

    val `lambda1666654077`: @Composable () -> Unit = @Composable {
        Text("Title")
    }

    val `lambda-1549912844`: @Composable RowScope.() -> Unit = @Composable {
        Text("Post comment")
    }

    val `lambda1165339217`: @Composable () -> Unit = @Composable {
        Text("Add a comment")
    }

    /**
     * The LazyItemScope receiver limits this to lazy list item slots, while the RowScope values
     * fit only row-scoped content slots.
     */
    val `lambda-961146349`: @Composable LazyItemScope.() -> Unit = @Composable {
        StatusPill("Read only")
    }

    val `lambda-958659395`: @Composable RowScope.() -> Unit = @Composable {
        Text("Preview")
    }

    val `lambda808579169`: @Composable RowScope.() -> Unit = @Composable {
        Text("Read worker log")
    }

    val `lambda-685489076`: @Composable RowScope.() -> Unit = @Composable {
        Text("Edit")
    }

    val `lambda-661930367`: @Composable () -> Unit = @Composable {
        // The content description gives screen readers a label for this icon.
        Icon(imageVector = Icons.Rounded.Add, contentDescription = "New Card")
    }

    val `lambda-621353494`: @Composable LazyItemScope.() -> Unit = @Composable {
        FeatureLoading()
    }

    val `lambda-589752217`: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    val `lambda365443758`: @Composable () -> Unit = @Composable {
        Text("Archived")
    }

    val `lambda164470822`: @Composable RowScope.() -> Unit = @Composable {
        Text("Done")
    }

    val `lambda-150446988`: @Composable () -> Unit = @Composable {
        Text("Description")
    }
}
