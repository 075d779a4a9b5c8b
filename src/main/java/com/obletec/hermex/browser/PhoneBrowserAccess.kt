/*
 * Routes browser tool commands to the accessibility service that is currently attached and returns
 * each result as a JSON object. The service registers through attach and detach, which also set
 * the connected flow. Execute runs each command on the main thread under one mutex, so commands
 * never overlap. A missing service or a runtime exception becomes a failure object with success
 * set to false.
 */
package com.obletec.hermex.browser

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PhoneBrowserAccess {
    @Volatile internal var service: PhoneBrowserAccessibilityService? = null
    private val state = MutableStateFlow(false)
    internal val commandMutex = Mutex()

    val connected: StateFlow<Boolean> = state.asStateFlow()
    val capabilities = setOf(
        "browser_snapshot", "browser_navigate", "browser_click",
        "browser_type", "browser_scroll", "browser_back", "browser_press")

    internal fun attach(value: PhoneBrowserAccessibilityService) { service = value; state.value = true }
    /**
     * Clears only when the same instance detaches, so a late detach from an older service can't
     * disconnect a newer one.
     */
    internal fun detach(value: PhoneBrowserAccessibilityService) { if (service === value) { service = null; state.value = false } }

    fun reset() { service?.clearReferences(); PhoneBrowserOverlay.reset() }

    suspend fun execute(tool: String, params: JSONObject): JSONObject =
        withContext(Dispatchers.Main.immediate) {
            commandMutex.withLock {
                // Cancellation is rethrown so coroutine cancellation still propagates, while any
                // other runtime exception becomes a hint to take a new snapshot.
                try { service?.execute(tool, params) ?: failure("Enable SommoHermes browser accessibility first.") }
                catch (cause: CancellationException) { throw cause }
                catch (_: RuntimeException) {
                    failure("The browser changed before the action could be completed. Read a new snapshot.")
                }
            }
        }

    private fun failure(message: String) = JSONObject().put("success", false).put("error", message)
}
