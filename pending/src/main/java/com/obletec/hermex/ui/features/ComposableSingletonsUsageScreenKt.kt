package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Each lambda here captures no state, so a single instance is kept as a field and shared by every
 * call site and recomposition.
 */
internal object ComposableSingletonsUsageScreenKt {
  @JvmField
  internal val `lambda-1`: @Composable LazyItemScope.() -> Unit = {
    FeatureLoading()
  }

  @JvmField
  internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
    Text(
      "Models",
      fontWeight = FontWeight.Bold,
      style = MaterialTheme.typography.titleMedium,
    )
  }

  @JvmField
  internal val `lambda-3`: @Composable LazyItemScope.() -> Unit = {
    FeatureEmpty("No usage data",
        "Your host's usage will appear here after a session runs.")
  }

  /**
   * Colors and text style are read from MaterialTheme while composing, so this note follows the
   * current theme.
   */
  @JvmField
  internal val `lambda-4`: @Composable LazyItemScope.() -> Unit = {
    Text(
      "Costs are estimates reported by your host. Provider billing can differ.",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
