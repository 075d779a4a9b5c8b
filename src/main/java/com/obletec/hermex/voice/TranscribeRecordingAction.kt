/*
 * Packages everything one transcription needs into a callable that takes no arguments. It holds
 * the coroutine scope, the Compose state holders for clip, generation, phase, message, job and
 * seconds, the client and profile, the recording, and the transcript and dismiss callbacks.
 */
package com.obletec.hermex.voice

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obletec.hermex.data.HermesClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class TranscribeRecordingAction(
    private val scope: CoroutineScope,
    private val clip: MutableState<File?>,
    private val generation: MutableIntState,
    private val phase: MutableState<DictationPhase>,
    private val message: MutableState<String?>,
    private val client: HermesClient,
    private val profile: String?,
    private val capture: ServerRecording,
    private val operation: MutableState<Job?>,
    private val seconds: MutableIntState,
    private val currentOnTranscript: State<(String) -> Unit>,
    private val currentOnDismiss: State<() -> Unit>,
) : () -> Unit {
    /**
     * Each call forwards the held references to transcribeRecording; the callbacks are passed as
     * State holders rather than bare functions.
     */
    override fun invoke() = transcribeRecording(scope, clip, generation, phase, message, client, profile, capture, operation, seconds, currentOnTranscript, currentOnDismiss)
}
