@file:Suppress("unused")

package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val is built once, when the object first loads, and the same lambda instance is handed to
 * every caller.
 */
internal object ComposableSingletons {
    /**
     * lambdaNeg2110359184 is identical.
     */
    val lambda1022077303: @Composable LazyItemScope.() -> Unit = { FeatureLoading() }

    val lambdaNeg921566610: @Composable LazyItemScope.() -> Unit = {
        FeatureEmpty(
            title = "Not a Git repository",
            message = "The selected workspace has no repository."
        )
    }

    /**
     * The error colour marks discarding as destructive, apart from the neutral button labels.
     */
    val lambdaNeg1403792385: @Composable RowScope.() -> Unit = {
        Text(
            "Discard",
            color = MaterialTheme.colorScheme.error
        )
    }

    val lambdaNeg2110359184: @Composable LazyItemScope.() -> Unit = { FeatureLoading() }

    val lambda1571273750: @Composable RowScope.() -> Unit = { Text("Push") }

    /**
     * This and lambda219705536 show the same text but have different receiver types, so one cannot
     * stand in for the other.
     */
    val lambda2008777805: @Composable RowScope.() -> Unit = { Text("Branches") }

    val lambdaNeg257045948: @Composable () -> Unit = { Text("Uncommitted") }

    val lambda1288012397: @Composable () -> Unit = { Text("This branch") }

    val lambda277754687: @Composable RowScope.() -> Unit = { Text("Cancel") }

    val lambda2065624509: @Composable RowScope.() -> Unit = { Text("Commit") }

    val lambdaNeg532788746: @Composable RowScope.() -> Unit = { Text("Commit staged") }

    val lambdaNeg1282620715: @Composable () -> Unit = { Text("Commit message") }

    val lambdaNeg1758057084: @Composable () -> Unit = { Text("Commit staged changes") }

    val lambda219705536: @Composable () -> Unit = { Text("Branches") }

    val lambda2111514343: @Composable RowScope.() -> Unit = { Text("Close") }
}
