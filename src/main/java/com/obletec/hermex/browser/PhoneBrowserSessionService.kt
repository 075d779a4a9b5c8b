package com.obletec.hermex.browser

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.obletec.hermex.R
import java.util.UUID

/**
 * Keeps browser control in the foreground while it runs, with a notification that can stop it.
 * Each start takes a new lease; the microphone activity promotes the lease, which adds the
 * microphone type. The session ends on stop(), on screen lock, on the notification's Stop or
 * after 15 minutes; all but stop() call the onStop given to start.
 */
class PhoneBrowserSessionService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private val expire = Runnable { stopSelf() }
    private val lock = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = stopSelf()
    }
    /** The lease this instance was started for, so a late destroy won't end a newer one. */
    private var served: String? = null

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(this, lock, IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val given = intent?.getStringExtra(EXTRA_LEASE)
        val current = given != null && given == lease
        when (intent?.action) {
            ACTION_STOP -> if (current) stopSelf(startId)
            ACTION_PROMOTE -> {
                val ready = current && foreground(given!!, withMicrophone = true)
                if (ready) microphone = true
                BrowserMicrophoneAccess.servicePromoted(intent.getStringExtra(EXTRA_REQUEST).orEmpty(), given, ready)
            }
            else -> {
                // A start must reach the foreground even when its lease has already ended.
                if (!foreground(given.orEmpty(), withMicrophone = false) || !current) stopSelf(startId)
                else if (served != given) {
                    served = given
                    main.removeCallbacks(expire)
                    main.postDelayed(expire, 15 * 60_000L)
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(lock)
        main.removeCallbacks(expire)
        if (served != null && served == lease) end()?.invoke()
        super.onDestroy()
    }

    private fun foreground(lease: String, withMicrophone: Boolean): Boolean = runCatching {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Phone browser control", NotificationManager.IMPORTANCE_LOW))
        val stop = PendingIntent.getService(this, 0, intent(this, ACTION_STOP, lease),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Browser control is on")
            .setContentText("Hermes can operate your default browser until you stop it.")
            .addAction(R.drawable.ic_browser_stop, "Stop", stop)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE or
                if (withMicrophone) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
    }.isSuccess

    companion object {
        private const val CHANNEL_ID = "hermex-phone-browser"
        private const val NOTIFICATION_ID = 7_301
        private const val ACTION_STOP = "com.obletec.hermex.browser.STOP"
        private const val ACTION_PROMOTE = "com.obletec.hermex.browser.PROMOTE_MICROPHONE"
        private const val EXTRA_LEASE = "lease"
        private const val EXTRA_REQUEST = "request"

        @Volatile private var lease: String? = null
        @Volatile private var microphone = false
        @Volatile private var onStop: (() -> Unit)? = null

        /** False when Android refused the foreground service. */
        fun start(context: Context, onStop: () -> Unit): Boolean {
            val next = UUID.randomUUID().toString()
            end()
            lease = next
            this.onStop = onStop
            return try {
                ContextCompat.startForegroundService(context, intent(context, null, next))
                true
            } catch (_: RuntimeException) {
                end()
                false
            }
        }

        /** Ends the session without calling its onStop, since the caller is the one stopping. */
        fun stop(context: Context) {
            end()
            context.stopService(Intent(context, PhoneBrowserSessionService::class.java))
        }

        fun currentLeaseToken(): String? = lease

        fun microphoneReady(lease: String): Boolean = microphone && lease == this.lease

        /** Asks the running service to add the microphone type; it answers BrowserMicrophoneAccess. */
        fun promoteMicrophone(context: Context, lease: String, requestId: String): Boolean =
            lease == this.lease && runCatching {
                context.startService(intent(context, ACTION_PROMOTE, lease).putExtra(EXTRA_REQUEST, requestId)) != null
            }.getOrDefault(false)

        private fun intent(context: Context, action: String?, lease: String) =
            Intent(context, PhoneBrowserSessionService::class.java).setAction(action).putExtra(EXTRA_LEASE, lease)

        /** Clears the current lease and returns its onStop. */
        private fun end(): (() -> Unit)? {
            val ended = lease ?: return null
            val callback = onStop
            lease = null
            onStop = null
            microphone = false
            BrowserMicrophoneAccess.sessionStopped(ended)
            return callback
        }
    }
}
