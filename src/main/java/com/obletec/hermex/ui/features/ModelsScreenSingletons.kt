/*
 * Holds the models screen's search text, loading row and empty-list row as lambdas created once
 * with the object.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Non-capturing composable lambdas used by the models screen.
 */
internal object ModelsScreenSingletons {

    val searchModelsText: @Composable () -> Unit = {
        Text("Search models")
    }

    val loadingItem: @Composable (LazyItemScope.() -> Unit) = {
        FeatureLoading()
    }

    /**
     * Passes a fixed title and hint to FeatureEmpty as one lazy list item.
     */
    val emptyModelsItem: @Composable (LazyItemScope.() -> Unit) = {
        FeatureEmpty("No models available", "Configure a model provider on your Hermes host.")
    }
}
