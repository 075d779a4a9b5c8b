/*
 * Adapts a HermesClient into a BrowserControllerHost whose requests stay bound to the chat that
 * was open when they began. identity collects the runtime, profile and chat ids. call and post
 * check that the client is still current and on the same runtime or identity, both before and
 * after the request, and throw CancellationException if the chat changed. observe hands the
 * controller to the client.
 */
package com.obletec.hermex.data

import java.util.concurrent.CancellationException

import org.json.JSONObject

internal class HermesClientBrowserControllerHost(private val client: HermesClient) : BrowserControllerHost {
    override fun identity(): BrowserControllerIdentity? {
        // Retired, legacy or page-token clients yield no identity, so post's identity comparison
        // always fails for them.
        if (client.retired || client.isLegacy || client.pageToken != null) return null
        val runtime = client.currentRuntimeId ?: return null
        val session = client.currentSession ?: return null
        val profile = session.profile ?: return null
        val chat = session.id ?: return null
        return BrowserControllerIdentity(runtime, profile, chat)
    }

    override suspend fun call(method: String, params: JSONObject, runtime: String) = client.run {
        checkCurrent()
        if (currentRuntimeId != runtime) throw CancellationException("This browser controller's chat is no longer open.")
        call(method, params).also {
            checkCurrent()
            if (currentRuntimeId != runtime) throw CancellationException("This browser controller's chat is no longer open.")
        }
    }

    @Throws(HermesException::class)
    override suspend fun post(path: String, body: JSONObject, identity: BrowserControllerIdentity): JSONObject {
        client.checkCurrent()
        if (identity() != identity) throw CancellationException("This phone controller's chat is no longer open.")
        val data = client.run { request("POST", "/api/plugins/sommohermes-phone-browser/$path", mapOf("profile" to identity.profile), body, 20L) }
        // Non-object replies, such as arrays, become a HermesException with status 0.
        val reply = data as? JSONObject ?: throw HermesException(0, "The phone browser plugin returned an unreadable response.")
        client.checkCurrent()
        if (identity() != identity) throw CancellationException("This phone controller's chat is no longer open.")
        return reply
    }
    override fun observe(controller: BrowserController) { client.browserController = controller }
}
