package com.obletec.hermex.data

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Phone browser control for the open chat. Registers this phone with the server's phone-browser
 * plugin under a fresh authorization, then takes the plugin's browser commands one at a time,
 * runs each through [tools] and posts back its result, until closed or invalidated.
 */
class BrowserController(
    api: HermesClient,
    private val scope: CoroutineScope,
    private val tools: suspend (String, JSONObject) -> JSONObject,
) {
    private val host = api.browserControllerHost()
    private val authorization = UUID.randomUUID().toString()
    private val mutableState = MutableStateFlow(BrowserControllerState())
    val state: StateFlow<BrowserControllerState> = mutableState.asStateFlow()

    @Volatile
    private var identity: BrowserControllerIdentity? = null

    /** The instruction appended to each prompt while control is active. */
    val promptInstruction: String?
        get() = if (state.value.active) PhoneBrowserPrompt.instruction(authorization) else null

    suspend fun start() {
        val current = host.identity() ?: throw HermesException(0, "Open a direct Hermes chat first.")
        identity = current
        host.observe(this)
        host.post("register", JSONObject().put("authorization", authorization)
            .put("session_id", current.runtime).put("stored_session_id", current.stored), current)
        // Closed or invalidated while registering: control does not start.
        if (identity !== current) throw CancellationException("Browser control stopped while starting.")
        mutableState.value = BrowserControllerState(active = true)
    }

    suspend fun run() {
        try {
            while (state.value.active) {
                val current = identity ?: return
                val reply = host.post("next", JSONObject().put("authorization", authorization), current)
                val command = reply.optJSONObject("command") ?: continue
                mutableState.update { it.copy(busy = true) }
                val result = try {
                    tools(Wire.text(command, "tool"), command.optJSONObject("params") ?: JSONObject())
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    JSONObject().put("success", false).put("error", cause.message ?: "The browser action failed.")
                }
                host.post("result", JSONObject().put("authorization", authorization)
                    .put("id", Wire.text(command, "id")).put("result", result), current)
                mutableState.update { it.copy(busy = false) }
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            invalidate(cause.message ?: "Browser control stopped.")
        }
    }

    fun invalidate(reason: String) {
        identity = null
        mutableState.update { if (it.active) BrowserControllerState(error = reason) else it }
    }

    fun close() {
        val current = identity ?: return
        identity = null
        mutableState.value = BrowserControllerState()
        // The authorization is withdrawn in the background; a chat already gone has nothing left.
        scope.launch {
            runCatching { host.post("unregister", JSONObject().put("authorization", authorization), current) }
        }
    }
}
