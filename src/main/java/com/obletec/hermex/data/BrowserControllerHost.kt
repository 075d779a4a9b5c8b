/*
 * Declares what a browser controller needs from its host: an optional identity, JSON posts under
 * an identity, method calls scoped to a runtime, and registration of a controller to observe.
 */
package com.obletec.hermex.data

import org.json.JSONObject

internal interface BrowserControllerHost {
    fun identity(): BrowserControllerIdentity?
    @Throws(HermesException::class)
    suspend fun post(
        path: String,
        body: JSONObject,
        identity: BrowserControllerIdentity
    ): JSONObject

    suspend fun call(
        method: String,
        params: JSONObject,
        runtime: String
    ): JSONObject

    fun observe(controller: BrowserController)
}
