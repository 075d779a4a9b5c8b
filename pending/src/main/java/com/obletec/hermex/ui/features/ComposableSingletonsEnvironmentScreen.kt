package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures no state, so the same instance is handed out on every read and can be
 * shared across calls.
 */
internal object ComposableSingletonsEnvironmentScreen {
  /**
   * The second argument is the icon's accessibility description, not visible text.
   */
  val `lambda-1`: @Composable () -> Unit = { Icon(Icons.Rounded.Add, "Add environment key") }

  val `lambda-2`: @Composable () -> Unit = { Text("Search providers and keys") }

  val `lambda-3`: @Composable () -> Unit = { Text("Configured") }

  val `lambda-4`: @Composable () -> Unit = { Text("Add from catalog") }

  /**
   * The LazyItemScope receiver means these two are only usable as lazy list item content.
   */
  val `lambda-5`: @Composable LazyItemScope.() -> Unit = { FeatureLoading() }

  val `lambda-6`: @Composable LazyItemScope.() -> Unit = { Text(text = "Only keys in this Profile's .env are listed. Credentials inherited from the host environment or a provider sign-in can still work without appearing here.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }

  val `lambda-7`: @Composable () -> Unit = { Text("Variable name") }

  val `lambda-8`: @Composable () -> Unit = { Text("New value") }

  /**
   * The RowScope receiver fits a button's row content slot.
   */
  val `lambda-9`: @Composable RowScope.() -> Unit = { Text(text = "Remove key", color = MaterialTheme.colorScheme.error) }

  val `lambda-10`: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
