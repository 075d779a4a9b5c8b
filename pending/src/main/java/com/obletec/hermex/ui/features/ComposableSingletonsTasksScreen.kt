package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Стабильные лямбды composable-слотов файла. */
internal object ComposableSingletonsTasksScreen {
    /**
     * Kept in an object so every use passes the same lambda instance, which lets the receiving
     * slot see an unchanged parameter across recompositions. These lambdas capture no state, so
     * anything dynamic must be passed in rather than added here.
     */
    val lambda: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.Add, contentDescription = "New Task")
    }

    /**
     * LazyItemScope receiver ties this to lazy-list item content.
     */
    val lambda2: @Composable LazyItemScope.() -> Unit = @Composable {
        FeatureLoading()
    }

    val lambda3: @Composable LazyItemScope.() -> Unit = @Composable {
        FeatureEmpty("No Tasks", "Create a Task to schedule a prompt.")
    }

    val lambda4: @Composable RowScope.() -> Unit = @Composable {
        Text("Run now")
    }

    val lambda5: @Composable RowScope.() -> Unit = @Composable {
        Text("History")
    }

    val lambda6: @Composable RowScope.() -> Unit = @Composable {
        // The error color is read when this composes, so it follows the current theme.
        Text("Delete", color = MaterialTheme.colorScheme.error)
    }

    val lambda7: @Composable () -> Unit = @Composable {
        Text("Name")
    }

    val lambda8: @Composable () -> Unit = @Composable {
        Text("Prompt")
    }

    val lambda9: @Composable () -> Unit = @Composable {
        Text("Schedule")
    }

    val lambda10: @Composable () -> Unit = @Composable {
        Text("Cron expression, interval (e.g. 2h), or ISO date")
    }

    val lambda11: @Composable () -> Unit = @Composable {
        Text("Delivery target")
    }

    val lambda12: @Composable () -> Unit = @Composable {
        Text("Model (optional)")
    }

    val lambda13: @Composable () -> Unit = @Composable {
        Text("Provider (optional)")
    }

    val lambda14: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancel")
    }

    val lambda15: @Composable () -> Unit = @Composable {
        Text("Run history")
    }

    val lambda16: @Composable RowScope.() -> Unit = @Composable {
        Text("Done")
    }
}
