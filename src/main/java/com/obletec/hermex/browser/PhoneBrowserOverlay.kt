/*
 * Holds the overlay's latest state and callbacks and applies them to a single overlay window,
 * which belongs to the attached accessibility service. Every change runs through onMain, so these
 * fields are only read or written on the main thread. State and callbacks are kept even when no
 * window exists. Attach then replays them into the new window.
 */
package com.obletec.hermex.browser

import android.os.Handler
import android.os.Looper
import org.json.JSONException
import org.json.JSONObject

object PhoneBrowserOverlay {
    private val main = Handler(Looper.getMainLooper())
    private var owner: PhoneBrowserAccessibilityService? = null
    private var window: BrowserOverlayWindow? = null
    private var state = PhoneBrowserOverlayState()
    private var callbacks = BrowserOverlayCallbacks()

    @Throws(JSONException::class)
    fun update(state: PhoneBrowserOverlayState,
               onAnswer: (JSONObject, String, Boolean, String?, Boolean) -> Unit,
               onOpen: () -> Unit, onStop: () -> Unit,
               onMessage: (String) -> Boolean = { false },
               onReview: (String) -> Unit = { onOpen() }) {
        // Copies the requests so later changes by the caller don't reach the overlay.
        val safeState = state.copy(requests = state.requests.map { JSONObject(it.toString()) })
        onMain {
            this.state = safeState
            callbacks = BrowserOverlayCallbacks(onAnswer, onOpen, onStop, onMessage, onReview)
            window?.update(safeState, callbacks)
        }
    }

    fun hide() = onMain { state = state.copy(visible = false); window?.update(state, callbacks) }
    fun reset() = onMain { state = PhoneBrowserOverlayState(); callbacks = BrowserOverlayCallbacks(); window?.update(state, callbacks); window?.close() }

    internal fun attach(service: PhoneBrowserAccessibilityService) = onMain {
        window?.close(); owner = service
        // The window receives a check for whether the default browser is in the foreground, and
        // the stored state and callbacks are applied to it at once.
        window = BrowserOverlayWindow(service) { service.isDefaultBrowserForeground() }.apply { update(state, callbacks) }
    }

    internal fun detach(service: PhoneBrowserAccessibilityService) = onMain {
        // Ignores a detach from a service that no longer owns the window, such as one whose window
        // a newer attach already replaced.
        if (owner === service) { window?.close(); window = null; owner = null }
    }

    internal fun windowChanged() = onMain { window?.refreshVisibility() }
    private fun onMain(action: () -> Unit) {
        // Calls from other threads are posted, so they take effect later but in the order they
        // were posted.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else main.post(action)
    }
}
