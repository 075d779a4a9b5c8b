/*
 * Bundles the overlay's event handlers; each one defaults to doing nothing, and message defaults
 * to returning false.
 */
package com.obletec.hermex.browser

import org.json.JSONObject

internal data class BrowserOverlayCallbacks(
    val answer: (JSONObject, String, Boolean, String?, Boolean) -> Unit = { _, _, _, _, _ -> },
    val open: () -> Unit = {},
    val stop: () -> Unit = {},
    val message: (String) -> Boolean = { false },
    val review: (String) -> Unit = {},
)
