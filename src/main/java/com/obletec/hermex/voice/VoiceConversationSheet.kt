/*
 * Renders a voice conversation as a bottom sheet over a VoiceController, reading its state for the
 * status line, level meter, transcript and spoken reply. Listening starts from an effect once the
 * microphone permission is granted. The button row offers permission, review, start or stop
 * depending on that permission and the state.
 */
package com.obletec.hermex.voice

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The voice conversation: listening starts as soon as the microphone is allowed; a transcript held
 * for review is sent with onSendText or dropped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoiceConversationSheet(
    controller: VoiceController,
    onDismiss: () -> Unit,
    onRequestMic: () -> Unit,
    micPermitted: Boolean,
    onSendText: (String) -> Unit,
) {
    val state = controller.state
    // Keyed on controller and permission, so granting the microphone later starts the controller
    // without a tap.
    LaunchedEffect(controller, micPermitted) {
        if (micPermitted) controller.start()
    }
    // Closing the sheet stops the controller before onDismiss runs.
    ModalBottomSheet(onDismissRequest = {
        controller.stop()
        onDismiss()
    }) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Voice", style = MaterialTheme.typography.titleLarge)
            Text(
                when {
                    !micPermitted -> "Allow microphone access to talk with the agent."
                    state.requiresReview -> "Review what was heard before sending it."
                    else -> when (state.phase) {
                        VoicePhase.IDLE -> "Tap Speak to talk with the agent."
                        VoicePhase.PREPARING -> "Starting…"
                        VoicePhase.LISTENING -> "Listening…"
                        VoicePhase.TRANSCRIBING -> "Transcribing…"
                        VoicePhase.WAITING_FOR_REPLY -> "Waiting for the reply…"
                        VoicePhase.SPEAKING -> "Speaking…"
                        // Paused and failed states show the controller's message, or nothing when
                        // it has none.
                        VoicePhase.PAUSED, VoicePhase.FAILED -> state.message.orEmpty()
                    }
                },
                color = if (state.phase == VoicePhase.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
            // The bar follows the input level while listening.
            if (state.phase == VoicePhase.LISTENING) LinearProgressIndicator(progress = { state.level }, modifier = Modifier.fillMaxWidth())
            if (state.transcript.isNotBlank()) Text(state.transcript, style = MaterialTheme.typography.bodyLarge)
            if (state.phase == VoicePhase.SPEAKING) Text(speechText(state.lastReply), style = MaterialTheme.typography.bodyMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                when {
                    !micPermitted -> Button(onClick = onRequestMic) { Text("Allow microphone") }
                    state.requiresReview -> {
                        // Send passes the transcript on and then stops the controller, as Discard
                        // does without sending.
                        Button(onClick = {
                            onSendText(state.transcript)
                            controller.stop()
                        }) { Text("Send") }
                        OutlinedButton(onClick = controller::stop) { Text("Discard") }
                    }
                    // Speak appears when voiceMayStart accepts the phase with both flags false; in
                    // any other phase, the button is Stop.
                    voiceMayStart(state.phase, false, false) -> Button(onClick = controller::start) { Text("Speak") }
                    else -> OutlinedButton(onClick = controller::stop) { Text("Stop") }
                }
            }
        }
    }
}
