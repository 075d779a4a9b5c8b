/*
 * Posts and clears one low-importance notification per chat session, keyed by server, profile and
 * session id. The constructor registers the channel; show refreshes the widget, returns early when
 * posting isn't permitted, and otherwise builds a tap target that reopens the session through a
 * session deep link. dismiss derives the same id, so it cancels what show posted for those
 * arguments.
 */
package com.obletec.hermex.system

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.obletec.hermex.R

class RunNotifications(context: Context) {
    private val appContext = context.applicationContext
    private val manager = NotificationManagerCompat.from(appContext)

    init {
        val channel = NotificationChannel(
            CHANNEL_ID,
            appContext.getString(R.string.notification_channel),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Progress and completion for chats you opened on this device"
            setShowBadge(false)
        }
        // Creating a channel that already exists is harmless, so every instance may run this.
        appContext.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun show(sessionId: String, title: String, detail: String, running: Boolean, serverId: String = "", profile: String = "default") {
        // The widget is updated even when posting is skipped later for missing permission.
        RecentSessionWidget.update(appContext, running)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        if (!manager.areNotificationsEnabled()) return
        // The same id serves as both notification id and PendingIntent request code, so each
        // session keeps its own intent instead of overwriting another's under FLAG_UPDATE_CURRENT.
        val id = notificationId(sessionId, serverId, profile)
        val link = Uri.Builder()
            .scheme(DeepLinks.SCHEME)
            .authority("session")
            .appendPath(sessionId)
            .appendQueryParameter("server", serverId)
            .appendQueryParameter("profile", profile)
            .build()
        val launch = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            ?: Intent(Intent.ACTION_VIEW)
        launch.action = Intent.ACTION_VIEW
        launch.data = link
        launch.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pending = PendingIntent.getActivity(appContext, id, launch, flags)
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title.ifBlank { "Hermes" })
            .setContentText(detail.ifBlank { if (running) "Your agent is working" else "Reply ready" }.take(240))
            .setSubText(if (running) "Agent running" else "Reply ready")
            .setStyle(NotificationCompat.BigTextStyle().bigText(detail.take(1_000)))
            .setContentIntent(pending)
            .setCategory(if (running) NotificationCompat.CATEGORY_PROGRESS else NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setOngoing(running)
            .setAutoCancel(!running)
            .build()
        // Failures from notify are swallowed so a refused post can't break the caller.
        runCatching { manager.notify(id, notification) }
    }

    fun dismiss(sessionId: String, serverId: String = "", profile: String = "default") {
        manager.cancel(notificationId(sessionId, serverId, profile))
    }

    /**
     * NUL separators keep the fields from running together; masking clears the sign bit and
     * coerceAtLeast turns zero into 1, so ids are positive; for example, a hash of -5 becomes
     * 2147483643.
     */
    private fun notificationId(sessionId: String, serverId: String, profile: String): Int =
        ("${serverId}\u0000${profile}\u0000$sessionId".hashCode() and 0x7fffffff)
            .coerceAtLeast(1)

    companion object {
        const val CHANNEL_ID = "hermex-agent-runs"
    }
}
