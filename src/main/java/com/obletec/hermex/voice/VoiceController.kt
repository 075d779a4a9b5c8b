/*
 * Runs a hands-free conversation loop on Android's speech APIs. start drives a SpeechRecognizer,
 * maps its callbacks onto VoiceState, and routes the final transcript through
 * voiceTranscriptAction either to onUserText or into a held review. speakReply cleans the reply
 * with speechText, cuts it with splitSpeech and queues it on TextToSpeech; the last piece
 * finishing restarts listening. halt bumps a shared generation counter, and each callback that
 * changes state first checks it, so a cancelled turn cannot change state. Errors from either
 * engine end in fail, which reports through onVoiceError.
 */
package com.obletec.hermex.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * Start is allowed only when voice is open, no transcript is held for review, and the phase is
 * idle, paused or failed; start passes requiresReview as the second argument. FAILED with nothing
 * held gives true, while LISTENING or a held review gives false.
 */
internal fun voiceMayStart(phase: VoicePhase, manualReview: Boolean, closed: Boolean) =
    !closed && !manualReview && phase in setOf(VoicePhase.IDLE, VoicePhase.PAUSED, VoicePhase.FAILED)

/**
 * Blank text is ignored, text whose first non-space character is a slash is held for review, and
 * anything else is sent: "  /help" gives REVIEW, "hello" gives SUBMIT.
 */
internal fun voiceTranscriptAction(text: String) = when {
    text.isBlank() -> VoiceTranscriptAction.IGNORE
    text.trimStart().startsWith("/") -> VoiceTranscriptAction.REVIEW
    else -> VoiceTranscriptAction.SUBMIT
}

/**
 * Strips Markdown so it is not read aloud. Fenced code goes before the single-character strip,
 * which would otherwise remove the fences and leave the code to be read. Images go before links,
 * since the link pattern would turn ![a](u) into !a. A link [docs](u) becomes docs, and up to
 * three leading spaces plus # or > markers are dropped from each line.
 */
internal fun speechText(text: String) = text
    .replace(Regex("```[\\s\\S]*?```"), " Code is shown in the chat. ")
    .replace(Regex("!\\[[^]]*]\\([^)]*\\)"), "")
    .replace(Regex("\\[([^]]+)]\\([^)]*\\)"), "$1")
    .replace(Regex("(?m)^\\s{0,3}[#>]+\\s*"), "")
    .replace(Regex("[*_`~]"), "")
    .replace(Regex("MEDIA:\\S+"), " A file is attached in the chat. ")
    .trim()

/**
 * Cuts text into pieces of at most limit characters, preferring to break at a space. For limit 10,
 * "aaaa bbbb cccc" breaks at the space at index 9, giving "aaaa bbbb" and then "cccc".
 */
internal fun splitSpeech(text: String, limit: Int): List<String> {
    if (text.length <= limit) return listOf(text)
    val parts = mutableListOf<String>()
    var remaining = text
    while (remaining.length > limit) {
        // The last space at or before limit is used only if it lies past half the limit; otherwise
        // the text is cut at limit, even mid-word, so a piece is not made much shorter than
        // needed.
        val split = remaining.lastIndexOf(' ', limit).takeIf { it > limit / 2 } ?: limit
        parts += remaining.take(split)
        // The space at the break is dropped, since take excludes it and trimStart removes it from
        // the rest.
        remaining = remaining.drop(split).trimStart()
    }
    if (remaining.isNotBlank()) parts += remaining
    return parts
}

/**
 * The chat's voice loop: listens with Android's speech recognizer, hands what was said to
 * onUserText (or holds it for review), speaks the reply with text to speech, then listens again.
 */
class VoiceController(
    context: Context,
    private val onUserText: (String) -> Unit,
    private val onVoiceError: (String) -> Unit,
) {
    private val context = context.applicationContext
    /**
     * Utterance callbacks are posted through this main-thread handler, so their state changes and
     * restarts run on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null
    private var speech: TextToSpeech? = null
    /**
     * True only after the engine reported a successful init; until then, speakReply leaves its
     * pieces in pendingSpeech for the init callback.
     */
    private var speechReady = false
    private var pendingSpeech: List<String> = emptyList()
    /**
     * Set by close and never cleared, so a closed controller ignores start and speakReply.
     */
    private var closed = false
    // Every start, pause and stop bumps this, so callbacks of an earlier turn do nothing.
    private var generation = 0L
    /**
     * Compose state, so observers recompose on each copy. On-device recognition is checked once,
     * only on Android 12 and later, and a check that throws counts as unavailable.
     */
    var state by mutableStateOf(
        VoiceState(
            languageTag = Locale.getDefault().toLanguageTag(),
            onDeviceAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(context) }.getOrDefault(false),
        ),
    )
        private set
    // While set, a heard transcript waits for review instead of being sent.
    var manualReview: Boolean
        get() = state.manualReview
        set(value) { state = state.copy(manualReview = value) }

    fun start() {
        if (!voiceMayStart(state.phase, state.requiresReview, closed)) return
        halt()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            fail("Allow microphone access to use voice."); return
        }
        // Taken after halt's increment, so this turn's callbacks stay current only until the next
        // halt.
        val token = generation
        state = state.copy(phase = VoicePhase.PREPARING, transcript = "", message = null)
        try {
            // The on-device recognizer is used when it was found available; otherwise the default
            // one is created.
            val instance = if (state.onDeviceAvailable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) SpeechRecognizer.createOnDeviceSpeechRecognizer(context) else SpeechRecognizer.createSpeechRecognizer(context)
            recognizer = instance
            instance.setRecognitionListener(object : RecognitionListener {
                // A callback counts only if no halt happened since this turn began and this
                // instance is still the one held.
                private fun current() = token == generation && recognizer === instance
                override fun onReadyForSpeech(params: Bundle?) { if (current()) state = state.copy(phase = VoicePhase.LISTENING) }
                override fun onBeginningOfSpeech() = Unit
                override fun onRmsChanged(rmsdB: Float) {
                    // Maps loudness to a meter from 0 to 1: -2 dB gives 0, 4 dB gives 0.5, and 10
                    // dB and above give 1.
                    if (current() && state.phase == VoicePhase.LISTENING) state = state.copy(level = ((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
                }
                override fun onBufferReceived(buffer: ByteArray?) = Unit
                override fun onEndOfSpeech() { if (current()) state = state.copy(phase = VoicePhase.TRANSCRIBING, level = 0f) }
                override fun onError(error: Int) {
                    if (!current()) return
                    fail(
                        when (error) {
                            SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "No speech was recognized. Tap the microphone to try again."
                            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Allow microphone access in Android Settings to use voice."
                            SpeechRecognizer.ERROR_AUDIO -> "The microphone could not record. Check the headset and try again."
                            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "The microphone is busy. Stop the other recording and try again."
                            SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Speech recognition needs a connection. Try again."
                            else -> "Voice stopped. Tap the microphone to try again."
                        },
                    )
                }
                override fun onResults(results: Bundle?) {
                    if (!current()) return
                    // Only the first hypothesis is used; a missing bundle or list becomes an empty
                    // string, which is then ignored.
                    val transcript = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty().trim()
                    // Halting before dispatch releases the recognizer and bumps the generation, so
                    // nothing this recognizer sends later counts.
                    halt()
                    state = state.copy(transcript = transcript)
                    when (voiceTranscriptAction(transcript)) {
                        VoiceTranscriptAction.IGNORE -> fail("No speech was recognized. Tap the microphone to try again.")
                        // With manualReview on, even ordinary text is held instead of sent.
                        VoiceTranscriptAction.SUBMIT -> if (manualReview) hold() else {
                            state = state.copy(phase = VoicePhase.WAITING_FOR_REPLY)
                            onUserText(transcript)
                        }
                        VoiceTranscriptAction.REVIEW -> hold()
                    }
                }
                override fun onPartialResults(partialResults: Bundle?) {
                    if (current()) state = state.copy(transcript = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull().orEmpty())
                }
                override fun onEvent(eventType: Int, params: Bundle?) = Unit
            })
            instance.startListening(
                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, state.languageTag)
                    putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, state.onDeviceAvailable)
                    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                },
            )
        } catch (e: RuntimeException) {
            // Failures while creating the recognizer or starting to listen end the turn as a
            // failure instead of propagating.
            fail("Voice could not start. Tap the microphone to try again.")
        }
    }

    fun speakReply(text: String) {
        if (closed) return
        // Halting first cuts off any listening, or any earlier reply still being spoken; lastReply
        // keeps the unstripped text.
        halt()
        val spoken = speechText(text)
        state = state.copy(phase = VoicePhase.SPEAKING, lastReply = text, message = null)
        // A reply with nothing speakable, such as only an image, skips speech and goes straight
        // back to listening.
        if (spoken.isBlank()) return listenAgain()
        pendingSpeech = splitSpeech(spoken, TextToSpeech.getMaxSpeechInputLength())
        // The engine is created once and reused, and the also block runs only on creation to
        // register the progress listener. If init fails, the engine is dropped, so the next reply
        // creates a new one.
        speech ?: TextToSpeech(context) { status ->
            speechReady = status == TextToSpeech.SUCCESS
            if (speechReady) speakPending() else {
                speech = null
                fail("Text to speech is unavailable on this phone.")
            }
        }.also { created ->
            speech = created
            created.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit
                // Utterance ids carry the generation, so three pieces in turn 7 are 7:0, 7:1 and
                // 7:last. Only the last piece of the current turn restarts listening, and speech
                // cut off by halt restarts nothing.
                override fun onDone(utteranceId: String?) { main.post { if (utteranceId == "$generation:last") listenAgain() } }
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) { main.post { if (utteranceId?.startsWith("$generation:") == true) fail("The reply could not be spoken.") } }
            })
        }
        // An engine already initialized speaks now; a new one speaks from its init callback, where
        // pendingSpeech is empty if a halt came in between.
        if (speechReady) speakPending()
    }

    private fun speakPending() {
        val engine = speech ?: return
        engine.language = Locale.forLanguageTag(state.languageTag ?: "")
        // QUEUE_ADD plays the pieces in order, one behind another, each tagged with the generation
        // current at queueing time.
        pendingSpeech.forEachIndexed { index, part ->
            engine.speak(part, TextToSpeech.QUEUE_ADD, null, if (index == pendingSpeech.lastIndex) "$generation:last" else "$generation:$index")
        }
        pendingSpeech = emptyList()
    }

    // After a reply the conversation goes on: the next turn is heard unless voice was closed.
    private fun listenAgain() {
        // IDLE is set first so that start's phase check passes from SPEAKING; start still does
        // nothing while a review is held or after close.
        state = state.copy(phase = VoicePhase.IDLE)
        start()
    }

    private fun hold() {
        // The transcript stays in state, and requiresReview blocks start until stop clears it.
        state = state.copy(phase = VoicePhase.IDLE, requiresReview = true, level = 0f)
    }

    fun pause(reason: String) {
        // Phases that are already stopped are left alone, so an earlier pause reason or failure
        // message is kept.
        if (state.phase in setOf(VoicePhase.IDLE, VoicePhase.PAUSED, VoicePhase.FAILED)) return
        halt()
        state = state.copy(phase = VoicePhase.PAUSED, message = reason, level = 0f)
    }

    fun stop() {
        halt()
        // The transcript is left in state; only phase, requiresReview, message and level are
        // reset.
        state = state.copy(phase = VoicePhase.IDLE, message = null, level = 0f, requiresReview = false)
    }

    fun close() {
        stop()
        // Set after stop, so stop's halt still runs and has already destroyed the recognizer.
        closed = true
        speech?.shutdown()
        speech = null
    }

    // Ends the current turn: stale callbacks are dropped, the recognizer released, speech cut off.
    private fun halt() {
        generation += 1
        val current = recognizer
        recognizer = null
        // Either call may throw on a recognizer in a bad state; such failures are ignored so the
        // rest of halt still runs.
        runCatching { current?.cancel(); current?.destroy() }
        pendingSpeech = emptyList()
        // Stops the current utterance and drops queued ones; pendingSpeech was cleared above, so a
        // pending init callback speaks nothing.
        runCatching { speech?.stop() }
    }

    private fun fail(message: String) {
        halt()
        // FAILED is a phase voiceMayStart accepts, so the user can try again with start.
        state = state.copy(phase = VoicePhase.FAILED, message = message, level = 0f)
        onVoiceError(message)
    }
}
