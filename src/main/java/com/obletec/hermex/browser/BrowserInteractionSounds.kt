/*
 * Plays one of two short cue sounds through a single-stream SoundPool, and routes every state
 * change through onMain so it runs on the main thread. Construction loads both samples
 * asynchronously. A request stops the current cue, marks the new one as pending and plays it once
 * its sample is ready, giving up after one second if loading stalls. finish hands the stored
 * callback to the caller once. A generation counter makes timers posted before a later stop do
 * nothing.
 */
package com.obletec.hermex.browser

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import com.obletec.hermex.R

/** Plays short assistant cue sounds, handling all state on the main thread. */
internal class BrowserInteractionSounds(context: Context) : AutoCloseable {
    /**
     * Pairs a raw sound resource with its length, which sets when playback counts as finished.
     */
    private enum class Cue(val resource: Int, val durationMs: Long) {
        INTERACTION(R.raw.assistant_interaction, 260L),
        QUESTION(R.raw.assistant_question, 330L),
    }

    private data class Sample(val id: Int, var ready: Boolean = false, var failed: Boolean = false)

    private val context = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
    private val samples = mutableMapOf<Cue, Sample>()
    private var pool: SoundPool? = null
    private var pending: Cue? = null
    private var timer: Runnable? = null
    private var stream = 0
    /**
     * Incremented by every stopCurrent; a timer compares it with the value it captured when
     * scheduled.
     */
    private var generation = 0L
    private var completion: (() -> Unit)? = null
    private var closed = false

    init {
        onMain { load() }
    }

    /**
     * Plays the interaction cue and invokes [onComplete] once playback has finished
     * or could not take place.
     */
    fun playInteraction(onComplete: () -> Unit = {}) = onMain {
        if (closed) return@onMain
        // Replaces any earlier callback; request keeps it because its stopCurrent passes
        // cancelCompletion = false.
        completion = onComplete
        request(Cue.INTERACTION)
    }

    /** Plays the question cue without waiting for it to finish. */
    fun playQuestion() = onMain {
        if (!closed) request(Cue.QUESTION)
    }

    fun stop() = onMain { stopCurrent(cancelCompletion = true) }

    override fun close() = onMain {
        if (closed) return@onMain
        closed = true
        stopCurrent(cancelCompletion = true)
        val oldPool = pool
        pool = null
        samples.clear()
        runCatching { oldPool?.setOnLoadCompleteListener(null); oldPool?.release() }
    }

    private fun load() {
        if (closed) return
        val created = runCatching {
            SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attributes).build()
        }.getOrNull() ?: return
        pool = created
        created.setOnLoadCompleteListener { player, sampleId, status ->
            onMain { onSampleLoaded(player, sampleId, status) }
        }
        Cue.entries.forEach { cue ->
            val id = runCatching { created.load(context, cue.resource, 1) }.getOrDefault(0)
            // A failed load yields id 0, so the sample is marked failed and playPending goes
            // straight to finish.
            samples[cue] = Sample(id, failed = id == 0)
        }
    }

    private fun onSampleLoaded(player: SoundPool, sampleId: Int, status: Int) {
        // Ignores callbacks from a pool that has since been released or replaced.
        if (closed || pool !== player) return
        samples.values.firstOrNull { it.id == sampleId }?.apply {
            ready = status == 0
            failed = status != 0
        }
        val cue = pending ?: return
        // Plays only if the loaded sample belongs to the cue that is waiting.
        if (samples[cue]?.id == sampleId) playPending()
    }

    private fun request(cue: Cue) {
        stopCurrent(cancelCompletion = false)
        pending = cue
        // When the device would silence the cue, the completion callback runs at once instead.
        if (!mayPlay()) {
            finish()
            return
        }
        playPending()
    }

    private fun playPending() {
        val cue = pending ?: return
        val sample = samples[cue]
        // Any missing prerequisite counts as done, so the caller still gets its completion
        // callback.
        if (!mayPlay() || pool == null || sample == null || sample.failed) {
            finish()
            return
        }
        if (!sample.ready) {
            // The cue stays pending so onSampleLoaded can play it, and playing cancels this timer;
            // if loading takes over a second, the timer finishes instead.
            schedule(1_000L) { finish() }
            return
        }
        pending = null
        cancelTimer()
        // Volume 0.55 on both channels, priority 1, no loop, normal rate; a stream id of 0 means
        // play failed.
        stream = runCatching {
            pool?.play(sample.id, 0.55f, 0.55f, 1, 0, 1f) ?: 0
        }.getOrDefault(0)
        if (stream == 0) finish() else {
            // Completion fires 80 ms after the cue's length, for example 340 ms for INTERACTION.
            schedule(cue.durationMs + 80L) { finish() }
        }
    }

    /**
     * Requires normal ringer mode, no interruption filter, a resolved stream for these attributes,
     * and that stream unmuted with volume above 0; any exception counts as not allowed.
     */
    private fun mayPlay(): Boolean = runCatching {
        val audio = context.getSystemService(AudioManager::class.java)
        val notifications = context.getSystemService(NotificationManager::class.java)
            ?: return@runCatching false
        if (audio == null) return@runCatching false
        val stream = attributes.volumeControlStream
        audio.ringerMode == AudioManager.RINGER_MODE_NORMAL &&
            notifications.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL &&
            stream != AudioManager.USE_DEFAULT_STREAM_TYPE &&
            !audio.isStreamMute(stream) &&
            audio.getStreamVolume(stream) > 0
    }.getOrDefault(false)

    private fun schedule(delay: Long, action: () -> Unit) {
        cancelTimer()
        // Timers posted before a later stopCurrent() are ignored.
        val token = generation
        timer = Runnable {
            // A changed generation means stopCurrent ran after scheduling, so the action is
            // dropped.
            if (!closed && token == generation) action()
        }.also { main.postDelayed(it, delay) }
    }

    private fun finish() {
        // Read before stopCurrent clears it, so the callback runs once, and a new request made
        // inside it keeps its own callback.
        val action = completion
        stopCurrent(cancelCompletion = true)
        if (!closed) runCatching { action?.invoke() }
    }

    private fun stopCurrent(cancelCompletion: Boolean) {
        // Invalidates any timer that is already queued, even one that removeCallbacks does not
        // catch.
        generation += 1
        pending = null
        cancelTimer()
        if (stream != 0) runCatching { pool?.stop(stream) }
        stream = 0
        if (cancelCompletion) completion = null
    }

    private fun cancelTimer() {
        timer?.let(main::removeCallbacks)
        timer = null
    }

    private fun onMain(action: () -> Unit) {
        // Runs inline on the main thread; otherwise it posts, so calls from other threads take
        // effect later.
        if (Looper.myLooper() == main.looper) action() else main.post(action)
    }
}
