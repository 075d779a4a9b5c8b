package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared capture-free lambdas for skills slots; loadingItem only fits a lazy-list item slot.
 */
internal object ComposableSingletonsSkillsScreen {
    // "Find a skill" label.
    val findSkillText: @Composable () -> Unit = {
        Text("Find a skill")
    }

    // Loading skills.
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        FeatureLoading()
    }
}
