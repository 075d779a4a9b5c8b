/*
 * Renders one plugin row of a lazy list by wrapping PluginCardContent in a FeatureCard, passing it
 * the plugin, its name, its enabled flag and the shared dialog, busy and loading states.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun PluginsScreenItemContent(
  items: List<Any?>,
  confirm: MutableState<Pair<JSONObject, Boolean>?>,
  showCapabilities: MutableState<Boolean>,
  busy: MutableState<Boolean>,
  loading: MutableState<Boolean>,
  scope: LazyItemScope,
  index: Int,
) {
  // Throws ClassCastException if the item at index is not a JSONObject.
  val plugin = items.get(index) as JSONObject
  val name = plugin.text("name")
  val enabled = plugin.text("runtime_status") == "enabled"
  FeatureCard(
    content = { PluginCardContent(plugin, name, confirm, enabled, showCapabilities, busy, loading) },
  )
}
