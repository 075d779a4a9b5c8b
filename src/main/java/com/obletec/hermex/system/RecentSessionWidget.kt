/*
 * Keeps a home-screen widget in step with the agent's run state. Notification code calls update or
 * pause, which store a status, a running flag and a timestamp in private shared preferences and
 * then redraw every placed widget; onUpdate redraws from the same stored values. The view builder
 * reads only those preferences, so the stored keys are the contract between writing and drawing.
 */
package com.obletec.hermex.system

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.obletec.hermex.R
import java.text.DateFormat
import java.util.Date

/**
 * Recent-session widget.
 */
class RecentSessionWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { widgetId -> appWidgetManager.updateAppWidget(widgetId, views(context)) }
    }

    companion object {
        private const val PREFERENCES = "hermex-widget-display"

        fun update(context: Context, running: Boolean) {
            updateStatus(context, if (running) "running" else "ready")
        }

        fun pause(context: Context) = updateStatus(context, "paused")

        private fun updateStatus(context: Context, status: String) {
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            // A store holding only the running flag falls back to it when the status string is
            // missing; with neither key, previous is null and the first call always writes.
            val previous = preferences.getString("status", null)
                ?: if (preferences.contains("running")) {
                    if (preferences.getBoolean("running", false)) "running" else "ready"
                } else null
            // Skipping an unchanged status avoids rewriting preferences and redrawing widgets on
            // each progress notification.
            if (previous == status) return
            preferences.edit()
                .putString("status", status)
                .putBoolean("running", status == "running")
                .putLong("updatedAt", System.currentTimeMillis())
                .apply()
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(ComponentName(context, RecentSessionWidget::class.java))
            if (ids.isNotEmpty()) manager.updateAppWidget(ids, views(context))
        }

        private fun views(context: Context): RemoteViews {
            val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            // hasStatus keys off the running flag, which every updateStatus write sets, so it
            // separates never-written from written.
            val hasStatus = preferences.contains("running")
            val running = preferences.getBoolean("running", false)
            val paused = preferences.getString("status", null) == "paused"
            val updatedAt = preferences.getLong("updatedAt", 0L)
            val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(updatedAt))
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(Intent.ACTION_VIEW)
            launch.action = Intent.ACTION_VIEW
            // DeepLinks.session yields null for this host, since only session and chat carry an
            // id.
            launch.data = Uri.parse("sommohermes://latest")
            launch.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            val resume = PendingIntent.getActivity(context, 1042, launch, flags)
            return RemoteViews(context.packageName, R.layout.widget_recent_session).apply {
                // Paused is checked before running, though pause already stores running as false;
                // for example, running gives "Agent running" and ready gives "Run complete".
                setTextViewText(R.id.widget_title, when {
                    !hasStatus -> "No recent activity"
                    paused -> "Monitoring paused"
                    running -> "Agent running"
                    else -> "Run complete"
                })
                setTextViewText(R.id.widget_status, if (hasStatus) "Last update · $time" else "Open SommoHermes")
                setOnClickPendingIntent(R.id.widget_root, resume)
            }
        }
    }
}
