/*
 * Drives VoiceController and dictation on Robolectric against an AgentServerStub host on loopback.
 * Before each test, AppViewModel is connected to that host and a new chat is open. Recognizer and
 * text-to-speech callbacks are fired by hand through their shadows, while the host answers on its
 * own threads. Tests therefore poll with until, which advances the main looper and sleeps in turn.
 * Each test ends by closing the controller, clearing the view model store and stopping the host.
 */
package com.obletec.hermex.voice

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerKind
import com.obletec.hermex.stub.AgentServerStub
import com.obletec.hermex.stub.RunningStub
import java.time.Duration
import kotlinx.coroutines.MainScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

/** Voice and dictation as the chat screen joins them to the view model, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class VoiceControllerTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = ViewModelStore()
    private lateinit var stub: RunningStub
    private lateinit var model: AppViewModel
    private lateinit var controller: VoiceController

    @Before
    fun connect() {
        // Recording permission is granted before any test starts listening or recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A direct host with no password, on a free port, whose workspace is a fresh temporary
        // folder.
        stub = AgentServerStub.start(ServerKind.DIRECT, folder.newFolder())
        model = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
        model.saveServer(ServerConfig(name = "stand-in", url = stub.url))
        // Connecting happens asynchronously, so nothing proceeds until the model's state reads
        // connected.
        until { model.state.value.connection == "connected" }
        model.newChat()
        // Recognized text is submitted as a voice prompt. Recognizer errors go to the model's
        // error state, as aRecognizerErrorReachesTheChat checks.
        controller = VoiceController(app, onUserText = { model.submit(voiceText = it) }, onVoiceError = model::reportVoiceError)
    }

    @After
    fun stop() {
        // The controller closes first, while the model its callbacks call is still alive.
        controller.close()
        store.clear()
        stub.stop()
    }

    /** Runs the main looper, its delays included, until [done] holds. */
    private fun until(done: () -> Boolean) {
        // Thirty seconds of real time, after which the assertion fails the test instead of letting
        // it hang.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Advancing the looper clock by 50 ms runs delayed tasks as they come due. The sleep
            // gives the host's turn thread real time, since it pauses 40 ms per word.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun recognizer(): ShadowSpeechRecognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    @Test
    fun aSpokenPhraseBecomesAPromptAndTheReplyIsSpoken() {
        controller.start()
        // The phrase carries padding spaces, and the check on the first message shows the prompt
        // arrives trimmed.
        recognizer().triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" hello by voice ")) })
        // The phase changes as soon as results arrive, before the host has replied.
        assertEquals(VoicePhase.WAITING_FOR_REPLY, controller.state.phase)
        // Waits for the model's completion serial to reach 1, after the first turn finishes.
        until { model.state.value.transcript.completionSerial == 1 }
        assertEquals("hello by voice", model.state.value.transcript.messages.first().text)

        // The host echoes a plain prompt's words, so the reply is "hello by voice". Wrapping it in
        // ** shows that the spoken text drops the Markdown markers.
        controller.speakReply("**${model.state.value.transcript.finalReply}**")
        val speech: ShadowTextToSpeech = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Nothing is spoken until the engine reports SUCCESS, which the shadow must be told by
        // hand.
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("hello by voice", speech.lastSpokenText)
        // Once the reply is spoken the conversation listens for the next turn.
        until { controller.state.phase == VoicePhase.PREPARING }
    }

    @Test
    fun aRecognizerErrorReachesTheChat() {
        controller.start()
        // ERROR_NO_MATCH moves the controller to FAILED. Through onVoiceError, it also puts a
        // retry hint in the model's error.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(VoicePhase.FAILED, controller.state.phase)
        assertEquals("No speech was recognized. Tap the microphone to try again.", model.state.value.error)
    }

    @Test
    fun aRecordingIsTranscribedByTheHostIntoTheDraft() {
        model.draft("Note:")
        val capture = ServerRecording(app).apply { start() }
        // The shadowed recorder writes nothing, so the clip gets its bytes here.
        val clip = mutableStateOf(capture.stop()?.apply { writeBytes(ByteArray(2048)) })
        // Captured now so that the dictated text lands in this chat's draft.
        val contextId = model.state.value.contextId
        // Built from fresh Compose states and the model's client. Invoking it has the host
        // transcribe the clip and passes the returned text to the append callback held in its
        // state.
        TranscribeRecordingAction(
            MainScope(), clip, mutableIntStateOf(0), mutableStateOf(DictationPhase.READY), mutableStateOf(null),
            model.client!!, null, capture, mutableStateOf(null), mutableIntStateOf(3),
            mutableStateOf({ text: String -> model.appendDictatedText(contextId, text) }), mutableStateOf({}),
        ).invoke()
        // The host describes the clip by size and type, and the draft gains that text after a
        // space: "Note:" becomes "Note: A recording of 2048 bytes of audio/m4a."
        until { model.state.value.draft == "Note: A recording of 2048 bytes of audio/m4a." }
    }
}
