package com.obletec.hermex.voice

import android.app.Application
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerKind
import com.obletec.hermex.stub.AgentServerStub
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerDictationTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun recordingIsTranscribedByTheHost() = runBlocking {
        val stub = AgentServerStub.start(ServerKind.DIRECT, folder.newFolder())
        try {
            val app = ApplicationProvider.getApplicationContext<Application>()
            val capture = ServerRecording(app)
            capture.start()
            // The shadowed recorder writes nothing, so the clip gets its bytes here.
            val clip = mutableStateOf(capture.stop()?.apply { writeBytes(ByteArray(2048)) })
            val phase = mutableStateOf(DictationPhase.READY)
            val heard = CompletableDeferred<String>()
            TranscribeRecordingAction(
                this, clip, mutableIntStateOf(0), phase, mutableStateOf(null),
                HermesClient(ServerConfig(name = "stand-in", url = stub.url)), null, capture,
                mutableStateOf(null), mutableIntStateOf(3), mutableStateOf({ text: String -> heard.complete(text); Unit }), mutableStateOf({}),
            ).invoke()
            assertEquals("A recording of 2048 bytes of audio/m4a.", withTimeout(30_000) { heard.await() })
            assertEquals(DictationPhase.IDLE, phase.value)
        } finally {
            stub.stop()
        }
    }
}
