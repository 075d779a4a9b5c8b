/*
 * Drives a record-then-transcribe sheet: ServerRecording captures audio, and the phase moves from
 * IDLE to RECORDING, then to READY or TRANSCRIBING, and back. transcribeRecording stops any
 * running recording, reads the clip off the main thread and sends it to the client's
 * transcription. On non-empty text, it hands the text to the caller and dismisses the sheet. A
 * generation counter captured at launch lets results that arrive after it has changed be dropped,
 * and the job is kept in operation. Lifecycle and time-limit events end a recording through
 * finish, while a recorder error resets to IDLE.
 */
package com.obletec.hermex.voice

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.obletec.hermex.data.HermesClient
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stops a running recording, sends the clip to the server's transcription and hands the text on.
 * A failure keeps the clip, so it can be sent again.
 */
internal fun transcribeRecording(
    scope: CoroutineScope,
    clip: MutableState<File?>,
    generation: MutableIntState,
    phase: MutableState<DictationPhase>,
    message: MutableState<String?>,
    client: HermesClient,
    profile: String?,
    capture: ServerRecording,
    operation: MutableState<Job?>,
    seconds: MutableIntState,
    currentOnTranscript: State<(String) -> Unit>,
    currentOnDismiss: State<() -> Unit>,
) {
    // A running recording is stopped first. If stopping fails, the error is shown, the phase
    // returns to IDLE and nothing is sent.
    if (phase.value == DictationPhase.RECORDING) {
        clip.value = runCatching { capture.stop() }.getOrElse {
            message.value = it.message
            phase.value = DictationPhase.IDLE
            return
        }
    }
    // Without a clip there is nothing to send, and the phase stays as it is.
    val recording = clip.value ?: return
    // The generation at launch; if it differs when the request ends, the sheet has moved on and
    // the result is ignored.
    val token = generation.intValue
    phase.value = DictationPhase.TRANSCRIBING
    message.value = null
    operation.value = scope.launch {
        try {
            // File reading runs on the IO dispatcher, so the main thread is not blocked.
            val bytes = withContext(Dispatchers.IO) { readRecordingBytes(recording) }
            // The profile is passed only when given; otherwise the client's call without it is
            // used. The reply is trimmed, so whitespace alone counts as empty.
            val text = (if (profile != null) client.transcribe(bytes, profile = profile) else client.transcribe(bytes)).trim()
            if (token != generation.intValue) return@launch
            // Empty text keeps the clip and returns to READY, so the same recording can be sent
            // again or replaced.
            if (text.isEmpty()) {
                message.value = "No speech was heard in this recording."
                phase.value = DictationPhase.READY
                return@launch
            }
            // On success, the clip is discarded and the state reset before the callbacks run, so
            // the sheet is back at IDLE when the caller receives the text.
            capture.discard()
            clip.value = null
            seconds.intValue = 0
            phase.value = DictationPhase.IDLE
            // Reading the updated-state holders calls the newest callbacks the caller supplied,
            // even if they changed after this job was launched.
            currentOnTranscript.value(text)
            currentOnDismiss.value()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A stale failure changes nothing. A current one shows its message, or a fallback when
            // it has none, and returns to READY with the clip kept.
            if (token == generation.intValue) {
                message.value = e.message ?: "The host could not transcribe this recording."
                phase.value = DictationPhase.READY
            }
        }
    }
}

/**
 * Records a clip with the microphone and has the server turn it into text for the draft.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerDictationSheet(
    client: HermesClient,
    profile: String?,
    onDismiss: () -> Unit,
    onTranscript: (String) -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // One recorder for as long as the sheet stays in composition.
    val capture = remember { ServerRecording(context) }
    val clip = remember { mutableStateOf<File?>(null) }
    val generation = remember { mutableIntStateOf(0) }
    val phase = remember { mutableStateOf(DictationPhase.IDLE) }
    val message = remember { mutableStateOf<String?>(null) }
    val operation = remember { mutableStateOf<Job?>(null) }
    val seconds = remember { mutableIntStateOf(0) }
    // The lifecycle handlers and the launched job read these holders, so they use the latest
    // callbacks without being recreated.
    val currentOnTranscript = rememberUpdatedState(onTranscript)
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    // Rebuilt only when client or profile change; every other argument is a remembered holder, so
    // it stays current.
    val transcribe = remember(client, profile) {
        TranscribeRecordingAction(scope, clip, generation, phase, message, client, profile, capture, operation, seconds, currentOnTranscript, currentOnDismiss)
    }
    // Ends a recording and keeps its clip; a limit event returns the clip even if stop fails.
    val finish = { limitReached: Boolean ->
        if (phase.value == DictationPhase.RECORDING) {
            // A failed stop shows its message and leaves no clip, so the phase drops to IDLE
            // instead of READY. Outside RECORDING this does nothing, so a stop event after the
            // recording ended is ignored.
            clip.value = runCatching { capture.stop(limitReached) }.onFailure { message.value = it.message }.getOrNull()
            phase.value = if (clip.value != null) DictationPhase.READY else DictationPhase.IDLE
        }
    }
    // Starting clears the message and any previous clip; if start fails, the phase is left
    // unchanged.
    val record = {
        message.value = null
        clip.value = null
        runCatching { capture.start() }
            .onSuccess { phase.value = DictationPhase.RECORDING }
            .onFailure { message.value = "The microphone could not record. Try again." }
    }
    // Recording starts straight after the permission is granted; a refusal only shows a message.
    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) record() else message.value = "Allow microphone access to dictate."
    }
    DisposableEffect(capture, owner) {
        // Leaving the app ends the recording, as the microphone is not kept in the background.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) finish(false) }
        owner.lifecycle.addObserver(observer)
        // Reaching the recording limit goes through finish with limitReached set.
        capture.onLimit = { finish(true) }
        // A recorder error discards the clip entirely, so nothing is left to transcribe.
        capture.onError = {
            capture.discard()
            clip.value = null
            phase.value = DictationPhase.IDLE
            message.value = "The microphone stopped recording. Try again."
        }
        // The returned object runs when capture or owner changes or the sheet leaves composition,
        // and it is given the observer, recorder, generation and current job.
        ServerDictationDisposable(owner, observer, capture, generation, operation)
    }
    // Keyed on phase, so entering RECORDING restarts the count at 0 and any other phase cancels
    // the loop. The count then stays, so a clip stopped after 12 ticks reads Recorded 12 s.
    LaunchedEffect(phase.value) {
        if (phase.value == DictationPhase.RECORDING) {
            seconds.intValue = 0
            while (true) {
                delay(1_000)
                seconds.intValue += 1
            }
        }
    }
    // Dismissing only calls onDismiss; the recorder is not touched in this handler.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Dictate", style = MaterialTheme.typography.titleLarge)
            Text(
                when (phase.value) {
                    DictationPhase.IDLE -> "Record a clip; the host turns it into text for your draft."
                    DictationPhase.RECORDING -> "Recording… ${seconds.intValue} s"
                    DictationPhase.READY -> "Recorded ${seconds.intValue} s."
                    DictationPhase.TRANSCRIBING -> "Transcribing…"
                },
            )
            message.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (phase.value == DictationPhase.TRANSCRIBING) LinearProgressIndicator(Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // IDLE offers Record; RECORDING offers Stop and Transcribe; READY offers Record
                // again and Transcribe; TRANSCRIBING shows no buttons.
                if (phase.value == DictationPhase.IDLE || phase.value == DictationPhase.READY) {
                    // The permission is checked on each tap; if it is missing, the launcher asks
                    // and recording starts once it is granted.
                    OutlinedButton(onClick = {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) record() else micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }) { Text(if (phase.value == DictationPhase.READY) "Record again" else "Record") }
                }
                if (phase.value == DictationPhase.RECORDING) OutlinedButton(onClick = { finish(false) }) { Text("Stop") }
                if (phase.value == DictationPhase.RECORDING || phase.value == DictationPhase.READY) Button(onClick = transcribe) { Text("Transcribe") }
            }
        }
    }
}
