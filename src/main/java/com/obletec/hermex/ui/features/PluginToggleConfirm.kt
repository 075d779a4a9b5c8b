/*
 * Click handler that queues a toggle for confirmation by storing the plugin with the inverse of
 * its current enabled flag.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState

import kotlin.Pair

import org.json.JSONObject

internal class PluginToggleConfirm(
    private val plugin: JSONObject,
    private val enabled: Boolean,
    private val confirm: MutableState<Pair<JSONObject, Boolean>?>,
) : () -> Unit {
    override fun invoke() { confirm.value = plugin to !enabled }
}
