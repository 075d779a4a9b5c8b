package com.obletec.hermex.voice

import android.Manifest
import android.app.Application
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class VoiceControllerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val heard = mutableListOf<String>()
    private val errors = mutableListOf<String>()
    private val controller = VoiceController(app, { heard += it }, { errors += it })

    private fun recognizer(): ShadowSpeechRecognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())

    @Before
    fun allowMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    @Test
    fun spokenPhraseIsHandedOnAndTheReplySpokenThenListensAgain() {
        controller.start()
        recognizer().triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" What time is it ")) })
        assertEquals(listOf("What time is it"), heard)
        assertEquals(VoicePhase.WAITING_FOR_REPLY, controller.state.phase)

        controller.speakReply("It is **noon**.")
        val speech: ShadowTextToSpeech = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance())
        speech.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("It is noon.", speech.lastSpokenText)
        ShadowLooper.idleMainLooper()
        assertEquals(VoicePhase.PREPARING, controller.state.phase)
    }

    @Test
    fun recognizerErrorFailsAndIsReported() {
        controller.start()
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(VoicePhase.FAILED, controller.state.phase)
        assertEquals(listOf("No speech was recognized. Tap the microphone to try again."), errors)
    }
}
