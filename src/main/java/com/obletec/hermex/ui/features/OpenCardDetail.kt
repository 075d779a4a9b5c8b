/*
 * Stores the receiver JSONObject instance in detail, replacing any card held there before.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal fun JSONObject.openCardDetail(detail: MutableState<JSONObject?>) {
    detail.value = this
}
