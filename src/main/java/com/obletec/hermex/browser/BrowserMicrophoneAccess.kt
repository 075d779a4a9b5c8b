/*
 * Runs a single microphone-permission request for the active browser session. request records a
 * Pending entry tied to the session's lease token and opens BrowserMicrophoneActivity. The
 * activity reports the permission result and the service's promotion result back here by request
 * id. Once an outcome is stored, the activity is closed, and activityFinished then calls onReady
 * or onDenied. A new request, a session stop, a lease change or the 90-second watchdog drops the
 * entry and closes the activity. Most state changes are funnelled onto the main thread through
 * onMain.
 */
package com.obletec.hermex.browser

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.UUID

internal object BrowserMicrophoneAccess {
    const val REQUEST_ID = "browser_microphone_request"

    /**
     * ready and failure hold the stored outcome before it is delivered; finish is the activity's
     * close callback, set by attachActivity.
     */
    private data class Pending(
        val id: String,
        val lease: String,
        val context: Context,
        val onReady: () -> Unit,
        val onDenied: (String) -> Unit,
        var ready: Boolean = false,
        var failure: String? = null,
        var finish: (() -> Unit)? = null
    )

    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile so permissionInProgress reads a current value from any thread.
     */
    @Volatile
    private var pending: Pending? = null
    private var timeout: Runnable? = null
    val permissionInProgress: Boolean get() = pending != null

    fun request(
        context: Context,
        onReady: () -> Unit,
        onDenied: (String) -> Unit
    ) = onMain {
        // A new request replaces any outstanding one; the old entry's activity is closed without
        // calling its onDenied.
        cancelNow()
        val lease = PhoneBrowserSessionService.currentLeaseToken()
        if (lease == null) {
            onDenied("Start browser control before using voice replies.")
            return@onMain
        }
        // When permission is already held and the service reports the microphone ready for this
        // lease, no activity is shown.
        if (granted(context) && PhoneBrowserSessionService.microphoneReady(lease)) {
            onReady()
            return@onMain
        }
        val next = Pending(
            UUID.randomUUID().toString(),
            lease,
            context.applicationContext,
            onReady,
            onDenied
        )
        pending = next
        // Gives up on the request if the permission flow has not finished in time.
        val watchdog = Runnable {
            // Identity check, so a watchdog left over from a replaced request does nothing.
            if (pending !== next) return@Runnable
            cancelNow()
            next.onDenied("Voice permission expired. Tap the microphone to try again.")
        }
        timeout = watchdog
        main.postDelayed(watchdog, 90_000L)
        try {
            context.startActivity(
                Intent(context, BrowserMicrophoneActivity::class.java)
                    .putExtra(REQUEST_ID, next.id)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    )
            )
        } catch (e: RuntimeException) {
            cancelNow()
            next.onDenied(
                "Android could not open microphone permission. Open SommoHermes and try again."
            )
        }
    }

    fun cancelPending() = onMain { cancelNow() }

    internal fun sessionStopped(lease: String) = onMain {
        // Cancels only when the stopped session owns the pending request.
        if (pending?.lease == lease) cancelNow()
    }

    /**
     * Returns false for a stale or unknown id so the activity closes itself; if the outcome
     * arrived before the activity attached, it is closed at once.
     */
    internal fun attachActivity(id: String, finish: () -> Unit): Boolean {
        val current = current(id) ?: return false
        current.finish = finish
        if (current.ready || current.failure != null) finish()
        return true
    }

    internal fun promoteFromActivity(context: Context, id: String) {
        val current = current(id) ?: return
        if (!granted(context)) {
            fail(id, "Allow microphone access in Android settings to use voice replies.")
            return
        }
        // A false result fails immediately; otherwise the outcome arrives later through
        // servicePromoted.
        if (!PhoneBrowserSessionService.promoteMicrophone(context, current.lease, current.id)) {
            fail(id, "Android could not enable voice replies. Browser control is still available.")
        }
    }

    internal fun servicePromoted(id: String, lease: String?, ready: Boolean) = onMain {
        val current = current(id) ?: return@onMain
        if (current.lease != lease) return@onMain
        // Permission and service readiness are rechecked rather than trusting the reported flag.
        current.ready = ready && granted(current.context) &&
            PhoneBrowserSessionService.microphoneReady(current.lease)
        if (!current.ready) {
            current.failure =
                "Android could not enable the microphone. Browser control is still available."
        }
        // Closing the activity leads to activityFinished, which delivers the result.
        current.finish?.invoke()
    }

    internal fun fail(id: String, message: String) = onMain {
        val current = current(id) ?: return@onMain
        current.failure = message
        current.finish?.invoke()
    }

    internal fun activityFinished(id: String) = onMain {
        val current = current(id) ?: return@onMain
        // A request with no outcome yet stays pending.
        if (!current.ready && current.failure == null) return@onMain
        // Checked again at delivery because permission or the session may have changed since
        // promotion.
        val result = current.ready &&
            granted(current.context) &&
            PhoneBrowserSessionService.microphoneReady(current.lease)
        // Cleared before the callbacks run, so a repeated call from the activity's onDestroy finds
        // nothing pending.
        pending = null
        timeout?.let(main::removeCallbacks)
        timeout = null
        current.finish = null
        if (result) {
            current.onReady()
        } else {
            current.onDenied(
                current.failure
                    ?: "Voice replies are no longer available for this browser run."
            )
        }
    }

    internal fun activityAbandoned(id: String) = onMain {
        val current = current(id) ?: return@onMain
        cancelNow()
        current.onDenied("Voice reply cancelled.")
    }

    private fun current(id: String): Pending? {
        // Every id-based entry point goes through here; a request from an older lease is dropped,
        // and its activity is closed.
        val current = pending?.takeIf { it.id == id } ?: return null
        if (PhoneBrowserSessionService.currentLeaseToken() != current.lease) {
            cancelNow()
            return null
        }
        return current
    }

    private fun cancelNow() {
        val active = pending
        pending = null
        timeout?.let(main::removeCallbacks)
        timeout = null
        // Called last, after state is cleared, so the activity's follow-up calls find nothing
        // pending.
        active?.finish?.invoke()
    }

    private fun granted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    private fun onMain(action: () -> Unit) {
        // Runs inline on the main thread, so main-thread callers see the change before onMain
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            main.post(action)
        }
    }
}
