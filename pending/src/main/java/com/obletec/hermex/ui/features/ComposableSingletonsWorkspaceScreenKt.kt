package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared content that captures no state, held once for reuse across recompositions.
 */
internal object ComposableSingletonsWorkspaceScreenKt {
  @JvmField
  internal val `lambda-1`: @Composable () -> Unit = {
    Icon(Icons.Rounded.AccountTree, "Git changes")
  }

  @JvmField
  internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
    FeatureLoading()
  }

  @JvmField
  internal val `lambda-3`: @Composable LazyItemScope.() -> Unit = {
    FeatureEmpty("This folder is empty", "Files created by your agent will appear here.")
  }

  /**
   * Has a RowScope receiver, so it can only be passed to a slot that lays its content out in a
   * Row.
   */
  @JvmField
  internal val `lambda-4`: @Composable RowScope.() -> Unit = {
    Text("↑ Parent folder")
  }
}
