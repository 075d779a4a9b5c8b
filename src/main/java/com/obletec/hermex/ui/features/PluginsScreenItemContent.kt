package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

@Composable
internal fun PluginsScreenItemContent(
  items: List<Any?>,
  confirmDelegate: MutableState<Pair<JSONObject, Boolean>?>,
  showCapabilitiesDelegate: MutableState<Boolean>,
  busyDelegate: MutableState<Boolean>,
  loadingDelegate: MutableState<Boolean>,
  scope: LazyItemScope,
  it: Int,
) {
  // Every element must be a non-null JSONObject, or this cast throws.
  val plugin = items.get(it) as JSONObject
  val name = plugin.text("name")
  // Only the exact value "enabled" counts as enabled; any other value is treated as not enabled.
  val enabled = plugin.text("runtime_status") == "enabled"
  FeatureCard(
    content = { PluginCardContent(plugin, name, confirmDelegate, enabled, showCapabilitiesDelegate, busyDelegate, loadingDelegate) },
  )
}
