/*
 * Click handler that passes the row's name text to the onOpen callback.
 */
package com.obletec.hermex.ui.features

import org.json.JSONObject

internal class OpenBotByName(private val onOpen: (String) -> Unit, private val row: JSONObject) : () -> Unit {
    override fun invoke() = onOpen(text(row, "name"))
}
