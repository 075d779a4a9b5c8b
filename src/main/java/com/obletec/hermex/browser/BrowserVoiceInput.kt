/*
 * Wraps Android's on-device SpeechRecognizer in a small state machine that reports each change
 * through changed as a BrowserVoiceState. start checks platform support and asks
 * BrowserMicrophoneAccess for the microphone, then parks the listening step in readyToListen until
 * mayListen allows it; resumeWhenVisible releases it through beforeListening. listen's recognizer
 * moves the phase through LISTENING and TRANSCRIBING and routes the final transcript by
 * voiceTranscriptAction. A generation counter, raised by cancel and by a final result, turns stale
 * permission or recognizer callbacks into no-ops.
 */
package com.obletec.hermex.browser

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.core.content.ContextCompat
import com.obletec.hermex.voice.VoiceTranscriptAction
import com.obletec.hermex.voice.voiceTranscriptAction
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Offline browser speech bridge. The final transcript is handed to either the
 * review or the submit callback depending on its transcript action.
 */
class BrowserVoiceInput(
    context: Context,
    private val mayListen: () -> Boolean,
    private val changed: (BrowserVoiceState) -> Unit,
    private val beforeListening: (() -> Unit) -> Unit = { it() },
) {
    private val context = context.applicationContext
    private var recognizer: SpeechRecognizer? = null
    // Raised by each cancel and final result; callbacks capture the value from their start and act
    // only while it still matches.
    private var generation = 0L
    // Set once microphone access is granted and cleared when taken or cancelled; non-null means
    // listening waits on mayListen.
    private var readyToListen: (() -> Unit)? = null
    var state: BrowserVoiceState = BrowserVoiceState(); private set
    val active: Boolean get() = state.phase != BrowserVoicePhase.IDLE
    val awaitingBrowser: Boolean get() = readyToListen != null

    fun start(result: (String) -> Unit, review: (String) -> Unit) {
        cancel()
        // On-device recognition needs API 31 (S); an exception from the availability query counts
        // as unavailable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(context) }.getOrDefault(false)) {
            fail("Offline voice is unavailable. Install the phone's offline speech pack or choose Write instead."); return
        }
        // Read after cancel() has already raised the counter, so this request gets a fresh token.
        val token = generation
        // Recognition is only set up after the microphone access request has
        // been granted.
        publish(BrowserVoiceState(phase = BrowserVoicePhase.PREPARING))
        BrowserMicrophoneAccess.request(this.context, {
            if (token == generation) {
                // Stored rather than run, so listening never starts while mayListen is false; the
                // inner check covers a cancel between storing and running.
                readyToListen = {
                    if (token == generation) listen(token, result, review)
                }
                // Listening is deferred until mayListen allows it;
                // resumeWhenVisible proceeds once it does.
                resumeWhenVisible()
            }
        }, { reason -> if (token == generation) fail(reason) })
    }

    private fun listen(token: Long, result: (String) -> Unit, review: (String) -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            fail("Allow microphone access to use voice, or choose Write instead."); return
        }
        try {
            val instance = SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            // Stored before the listener is attached so current() can compare identity; a later
            // cancel detaches and destroys it.
            recognizer = instance
            instance.setRecognitionListener(object : RecognitionListener {
                // Per-recognizer throttle timestamp; zero lets the first level update through.
                private var lastLevelAt = 0L
                // A callback counts only for this start and this recognizer instance; both stop
                // matching once cancel or a result runs.
                private fun current() = token == generation && recognizer === instance
                override fun onReadyForSpeech(params: Bundle?) {
                    if (current()) publish(state.copy(phase = BrowserVoicePhase.LISTENING))
                }
                override fun onBeginningOfSpeech() = Unit
                override fun onRmsChanged(rmsdB: Float) {
                    // Infinite readings are dropped, and levels are only published while
                    // listening.
                    if (!current() || state.phase != BrowserVoicePhase.LISTENING || abs(rmsdB) > Float.MAX_VALUE) return
                    val now = SystemClock.elapsedRealtime()
                    // Android reports a platform-specific speech power float.
                    // Normalize it, quantize to twenty steps and publish at
                    // most every 70 ms when the level visibly changes.
                    val level = (((rmsdB + 2f) / 12f).coerceIn(0f, 1f) * 20f).roundToInt() / 20f
                    // The 0.025 threshold is half a step, so any one-step change passes once 70 ms
                    // have elapsed since the last publish.
                    if (now - lastLevelAt >= 70L && abs(level - state.level) >= .025f) {
                        lastLevelAt = now
                        publish(state.copy(level = level))
                    }
                }
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() { if (current()) publish(state.copy(phase = BrowserVoicePhase.TRANSCRIBING, level = 0f)) }
                override fun onError(error: Int) {
                    // Every error ends the session through fail, leaving phase IDLE with a
                    // user-facing message.
                    if (!current()) return
                    when (error) {
                        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
                            fail("The offline speech pack for this language is missing. Install it or choose Write instead.")
                        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
                            fail("No speech was recognized. Tap the microphone to try again.")
                        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                            fail("Allow microphone access in Android Settings, or choose Write instead.")
                        SpeechRecognizer.ERROR_AUDIO ->
                            fail("The microphone could not record. Check the headset and try again.")
                        SpeechRecognizer.ERROR_RECOGNIZER_BUSY ->
                            fail("The microphone is busy. Stop the other recording and try again.")
                        else ->
                            fail("Offline voice stopped. Tap the microphone to retry, or choose Write instead.")
                    }
                }
                override fun onResults(results: Bundle?) {
                    if (!current()) return
                    // Only the first hypothesis is used; a missing bundle or list yields an empty
                    // transcript.
                    val transcript = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty().trim()
                    // Retiring the generation and detaching the recognizer first makes its
                    // remaining callbacks no-ops and keeps a later cancel from touching the
                    // destroyed instance.
                    generation += 1; recognizer = null; instance.destroy()
                    // Publish the final transcript before dispatching it.
                    publish(BrowserVoiceState(transcript = transcript))
                    // The state published above is IDLE with no error; on IGNORE, fail copies it,
                    // so the transcript stays next to the message.
                    when (voiceTranscriptAction(transcript)) {
                        VoiceTranscriptAction.IGNORE -> fail("No speech was recognized. Tap the microphone to try again.")
                        VoiceTranscriptAction.REVIEW -> review(transcript)
                        VoiceTranscriptAction.SUBMIT -> result(transcript)
                    }
                }
                override fun onPartialResults(partialResults: Bundle?) {
                    if (!current()) return
                    // Partials are not trimmed and replace, rather than append to, the shown
                    // transcript.
                    val partial = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty()
                    publish(state.copy(transcript = partial))
                }
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
            })
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
                putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            }
            instance.startListening(intent)
        } catch (e: RuntimeException) {
            // fail also destroys any recognizer already stored before the exception.
            fail("Offline voice could not start. Tap to retry or choose Write instead.")
        }
    }

    // Ends capture early and does nothing outside LISTENING; TRANSCRIBING is published before
    // stopListening runs, and a null recognizer is not a failure.
    fun finish() {
        if (state.phase == BrowserVoicePhase.LISTENING) {
            publish(state.copy(phase = BrowserVoicePhase.TRANSCRIBING, level = 0f))
            if (runCatching { recognizer?.stopListening() }.isFailure) fail("Voice could not finish. Tap the microphone to try again.")
        }
    }

    fun resumeWhenVisible() {
        // While listening is not allowed, the pending step is kept so a later call can still
        // release it.
        if (!mayListen()) return
        readyToListen?.also {
            // Cleared before beforeListening runs, so the step fires at most once; mayListen is
            // checked again after beforeListening's work.
            readyToListen = null
            beforeListening { if (mayListen()) it() }
        }
    }

    fun cancel() {
        generation += 1; readyToListen = null; BrowserMicrophoneAccess.cancelPending()
        // Detached before cancel and destroy, whose exceptions are swallowed; phase, error and
        // level reset while the transcript stays.
        val current = recognizer; recognizer = null
        runCatching { current?.cancel(); current?.destroy() }
        publish(state.copy(phase = BrowserVoicePhase.IDLE, error = null, level = 0f))
    }

    // Cancels first, so the error always lands on an IDLE state.
    private fun fail(message: String) { cancel(); publish(state.copy(error = message)) }
    private fun publish(next: BrowserVoiceState) { state = next; changed(next) }
}
