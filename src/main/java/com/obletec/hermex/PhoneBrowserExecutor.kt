/*
 * Exposes the phone browser access's execute call as a callable taking a method name and its
 * parameters.
 */
package com.obletec.hermex

import com.obletec.hermex.browser.PhoneBrowserAccess
import org.json.JSONObject

internal class PhoneBrowserExecutor(
    private val access: PhoneBrowserAccess
) {
    suspend operator fun invoke(method: String, params: JSONObject): JSONObject = access.execute(method, params)
}
