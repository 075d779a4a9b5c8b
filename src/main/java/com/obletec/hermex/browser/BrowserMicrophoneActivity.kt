/*
 * Shows the Android microphone permission prompt for one request id from BrowserMicrophoneAccess.
 * onCreate attaches a close callback, and onResume asks for RECORD_AUDIO once, or promotes
 * directly if it is already granted. The permission result is then forwarded as a promotion or a
 * failure. The access object closes this activity through the attached callback, which marks it
 * completed. A completed close reports activityFinished, while any other final destroy reports
 * activityAbandoned.
 */
package com.obletec.hermex.browser

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

internal class BrowserMicrophoneActivity : ComponentActivity() {
    private var requestId = ""
    /**
     * Saved across recreation so the permission prompt is not launched twice.
     */
    private var requested = false
    /**
     * Set only by the access object's close callback, which separates a delivered outcome from the
     * user leaving.
     */
    private var completed = false

    private val permission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            BrowserMicrophoneAccess.promoteFromActivity(this, requestId)
        } else {
            BrowserMicrophoneAccess.fail(
                requestId,
                "Microphone permission was denied. You can keep using the browser and keyboard."
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra matches no pending id, so attachActivity returns false and the activity
        // closes.
        requestId = intent.getStringExtra(BrowserMicrophoneAccess.REQUEST_ID).orEmpty()
        requested = savedInstanceState?.getBoolean(STATE_REQUESTED) == true
        if (
            !BrowserMicrophoneAccess.attachActivity(requestId) {
                completed = true
                finish()
            }
        ) {
            finish()
            return
        }
        setContentView(
            TextView(this).apply {
                text = "Preparing voice reply…"
                val spacing = (24 * resources.displayMetrics.density).toInt()
                setPadding(spacing, spacing, spacing, spacing)
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // Runs once per request and is skipped when the activity is already closing.
        if (requested || isFinishing) return
        requested = true
        if (
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            BrowserMicrophoneAccess.promoteFromActivity(this, requestId)
        } else {
            permission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_REQUESTED, requested)
        super.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        // Reports at onStop so the result arrives promptly; onDestroy repeats the call and then
        // finds nothing pending.
        if (completed && isFinishing) BrowserMicrophoneAccess.activityFinished(requestId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A recreation for a configuration change must not end the request.
        if (!isFinishing || isChangingConfigurations) return
        if (completed) {
            BrowserMicrophoneAccess.activityFinished(requestId)
        } else {
            BrowserMicrophoneAccess.activityAbandoned(requestId)
        }
    }

    private companion object {
        const val STATE_REQUESTED = "requested"
    }
}
