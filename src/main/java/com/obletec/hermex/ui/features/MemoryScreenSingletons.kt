/*
 * Keeps the memory screen's loading row and text labels as single lambda instances held by an
 * object, so callers pass the same lambda on each recomposition.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Non-capturing composable lambdas used by the memory screen.
 */
internal object MemoryScreenSingletons {

    /**
     * Its LazyItemScope receiver lets it fill one lazy list item slot.
     */
    val loadingItem: @Composable (LazyItemScope.() -> Unit) = {
        FeatureLoading()
    }

    val contentText: @Composable () -> Unit = {
        Text("Content")
    }

    val reloadButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("Reload server version (discard draft)")
    }

    val closeButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("Close")
    }
}
