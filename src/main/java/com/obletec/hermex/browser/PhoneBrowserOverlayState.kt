/*
 * Immutable snapshot of the overlay's content, where the defaults describe a hidden, idle, empty
 * overlay.
 */
package com.obletec.hermex.browser

import org.json.JSONObject

data class PhoneBrowserOverlayState(
    val visible: Boolean = false,
    val status: String = "",
    val reply: String = "",
    val requests: List<JSONObject> = emptyList(),
    val error: String? = null,
    val busy: Boolean = false,
)
