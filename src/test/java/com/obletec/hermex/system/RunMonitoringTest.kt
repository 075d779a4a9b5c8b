/*
 * Drives AppViewModel through a chat run that goes on in the background against a direct stub.
 * Setup grants the notification permission, starts the stub, saves a server, waits for the
 * connection and opens a new chat. runInBackground submits a prompt that stops on an approval and
 * then backgrounds the app; finishRun answers the approval and waits for the completion. The tests
 * check when AgentRunService starts and stops, the completion notification and what its tap opens,
 * the service's stop action, and the recent-session widget. until pumps the main looper while real
 * time passes, so work done off the looper can progress.
 */
package com.obletec.hermex.system

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.FreshViewModelFactory
import com.obletec.hermex.Destination
import com.obletec.hermex.MainActivity
import com.obletec.hermex.R
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerKind
import com.obletec.hermex.stub.AgentServerStub
import com.obletec.hermex.stub.RunningStub
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A chat's run in the background, as the view model drives the run service, its notification and the widget, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class RunMonitoringTest {
    @get:Rule
    val folder = TemporaryFolder()
    @get:Rule
    val freshFactory = FreshViewModelFactory
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The test owns this store, so clearing it in stop ends the model's life.
     */
    private val store = ViewModelStore()
    private lateinit var stub: RunningStub
    private lateinit var model: AppViewModel

    @Before
    fun connect() {
        // POST_NOTIFICATIONS is granted before anything runs, so the completion notification can
        // be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        stub = AgentServerStub.start(ServerKind.DIRECT, folder.newFolder())
        model = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
        model.saveServer(ServerConfig(name = "stand-in", url = stub.url))
        // The connection state is read from the model's state flow. newChat waits until it reads
        // "connected".
        until { model.state.value.connection == "connected" }
        model.newChat()
    }

    @After
    fun stop() {
        // The model is cleared first, while the stub is still running.
        store.clear()
        stub.stop()
    }

    /** Runs the main looper, its delays included, until [done] holds. */
    private fun until(done: () -> Boolean) {
        // This is a wall-clock deadline of 30 seconds. A failure reports the whole model state at
        // the moment of timeout.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out: ${model.state.value}", System.currentTimeMillis() < end)
            // idleFor moves the looper's clock forward by 50 ms so delayed messages run. The short
            // sleep gives work on other threads time to advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /** A run that waits on an approval goes on while the app is in the background. */
    private fun runInBackground() {
        // The stub asks for approval before it runs "echo done", so the run stays open until
        // finishRun answers.
        model.draft("run echo done")
        model.submit()
        // Waits for both the service being active and the approval request reaching the
        // transcript, and only then backgrounds the app.
        until { AgentRunService.isActive && model.state.value.transcript.requests.isNotEmpty() }
        model.onBackground()
    }

    private fun finishRun() {
        // Exactly one request is pending. completionSerial reaches 1 when this first run
        // completes.
        model.answer(model.state.value.transcript.requests.single(), "once")
        until { model.state.value.transcript.completionSerial == 1 }
    }

    @Test
    fun aRunFinishedInTheBackgroundPostsItsNotificationAndTappingItOpensTheSession() {
        runInBackground()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // No notification is posted while the run waits on its approval. After it finishes,
        // exactly one is posted.
        assertTrue(notifications.allNotifications.isEmpty())
        finishRun()
        val posted = notifications.allNotifications.single()
        assertEquals("Run complete", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The notification's content intent is replayed into a fresh MainActivity. That activity's
        // own model must open the chat screen on the same session.
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(posted.contentIntent).savedIntent).setup().get()
        val opened = ViewModelProvider(activity.viewModelStore, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
        until { opened.state.value.destination == Destination.CHAT && !opened.state.value.loadingChat }
        assertEquals(model.state.value.session!!.id, opened.state.value.session?.id)
    }

    @Test
    fun theRunServiceStartsWithARunInTheBackgroundAndStopsWhenItEnds() {
        runInBackground()
        // The first service started after backgrounding is AgentRunService.
        assertEquals(AgentRunService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        finishRun()
        assertFalse(AgentRunService.isActive)
        // nextStoppedService returns null once every stop has been read, which ends the sequence.
        // So all stopped services are collected, not only the first.
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component?.className }.toList()
        assertTrue(stopped.toString(), AgentRunService::class.java.name in stopped)
    }

    @Test
    fun theRunServiceStopActionStopsTheRun() {
        runInBackground()
        // The service is built from the intent that started it. The first start command posts its
        // foreground notification, whose single action is the stop.
        val service = Robolectric.buildService(AgentRunService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val stop = shadowOf(service.get()).lastForegroundNotification.actions.single().actionIntent
        // The stop action's saved intent is delivered as a second start command.
        service.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)
        // The run waits on its approval until it is stopped.
        until { !model.state.value.transcript.running }
        assertFalse(AgentRunService.isActive)
    }

    @Test
    fun theWidgetShowsTheRunThenItsEndAndOpensTheLatestSession() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(RecentSessionWidget::class.java, R.layout.widget_recent_session)
        // Reads the widget's current view on each call, so it shows updates made after the widget
        // was created.
        fun title() = widgets.getViewFor(id).findViewById<TextView>(R.id.widget_title)!!.text.toString()
        runInBackground()
        assertEquals("Agent running", title())
        finishRun()
        assertEquals("Run complete", title())
        widgets.getViewFor(id).findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals("sommohermes://latest", shadowOf(app).nextStartedActivity.dataString)
    }
}
