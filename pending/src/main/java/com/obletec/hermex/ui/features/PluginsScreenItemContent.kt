package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class PluginsScreenItemContent(
  private val items: List<Any?>,
  private val confirmDelegate: MutableState<Any?>,
  private val showCapabilitiesDelegate: MutableState<Any?>,
  private val busyDelegate: MutableState<Any?>,
  private val loadingDelegate: MutableState<Any?>,
) : Function2<LazyItemScope, Int, Unit> {
  @Composable
  override operator fun invoke(scope: LazyItemScope, it: Int) {
    // Every element must be a non-null JSONObject, or this cast throws.
    val plugin = items.get(it) as JSONObject
    val name = plugin.text("name")
    // Only the exact value "enabled" counts as enabled; any other value is treated as not enabled.
    val enabled = plugin.text("runtime_status") == "enabled"
    FeatureCard(
      content = { PluginsScreenCapabilities(plugin, name, confirmDelegate, enabled, showCapabilitiesDelegate, busyDelegate, loadingDelegate) },
    )
  }
}
