/*
 * Sends one chat message or steer instruction through a HermesClient for the view model, working
 * from an AppState snapshot captured beforehand plus the draft text, attachments and voice flags.
 * run switches profile, creates and attaches a session if the snapshot has none, uploads files,
 * applies any pending model, builds the prompt, and sends or steers. It then reconciles the
 * reducer's transcript with the UI state, clears drafts and may start monitoring. After suspending
 * calls it checks that the view model's client and conversation generation still match the
 * captured ones, and returns quietly if they do not.
 */
package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.Session
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * generation is compared with viewModel.conversationGeneration, and api with viewModel.client, to
 * tell whether the conversation this send belongs to is still the current one.
 */
internal class SubmitSendBlock(
    private val api: HermesClient,
    private val snapshot: AppState,
    private val viewModel: AppViewModel,
    private val generation: Int,
    private val filesToSend: List<Attachment>,
    private val steer: Boolean,
    private val text: String,
    private val isVoice: Boolean,
    private val voiceText: String?,
) {
    suspend fun run() {
        try {
            api.switchProfile(snapshot.profile)
            viewModel.ensureActiveContext(api, generation)
            var session = snapshot.session
            // With no session, a new one is created for the profile; a blank project path is
            // passed as null rather than as an empty string.
            if (session == null) {
                session = api.createSession(
                    snapshot.profile,
                    snapshot.newChatProject?.path?.takeIf { it.isNotBlank() },
                    snapshot.newChatProject?.id,
                )
                // If the client or conversation changed during creation, the new session is never
                // written into state.
                if (viewModel.client != api || generation != viewModel.conversationGeneration) {
                    return
                }
                // loadingChat stays true only while attach runs and is cleared once the session is
                // attached.
                viewModel.mutable.update { it.copy(session = session, loadingChat = true) }
                api.attach(session)
                if (viewModel.client != api || generation != viewModel.conversationGeneration) {
                    return
                }
                viewModel.mutable.update { it.copy(session = session, loadingChat = false) }
            }
            if (viewModel.mutable.value.phoneBrowserTrusted) {
                viewModel.armPhoneBrowser(api, generation)
                viewModel.ensureActiveContext(api, generation)
            }
            // Files upload one at a time in list order, with the context rechecked before each;
            // each result is later appended to the prompt.
            val uploaded = filesToSend.map { file ->
                viewModel.ensureActiveContext(api, generation)
                api.uploadAttachment(file.name, file.bytes, file.mime, snapshot.profile)
            }
            snapshot.pendingModel?.let { (model, provider) ->
                viewModel.applyModel(api, model, provider)
            }
            // When the browser is trusted but its controller is inactive or has no instruction,
            // this throws, and the catch below shows the message as the error.
            if (viewModel.mutable.value.phoneBrowserTrusted) {
                val browserState = viewModel.browserController?.state?.value
                val browserInstruction = viewModel.browserController?.promptInstruction
                if (browserState?.active != true ||
                    browserInstruction == null ||
                    browserInstruction.isBlank()
                ) {
                    throw IllegalStateException(
                        "Phone browser control stopped before sending. " +
                            "Restore access or revoke this server's browser permission to send an ordinary chat.",
                    )
                }
            }
            // Parts are joined by blank lines: text "  hi " with uploads a and b gives
            // "hi\n\na\n\nb", followed by the browser instruction if active.
            val prompt = buildString {
                append(text.trim())
                uploaded.forEach { append("\n\n").append(it) }
                viewModel.browserController?.takeIf { it.state.value.active }?.let {
                    append("\n\n").append(it.promptInstruction)
                }
            }
            viewModel.ensureActiveContext(api, generation)
            // A new turn starts only when nothing was running and this is not a steer; blank text
            // with two files is labelled "Attached 2 file(s)".
            if (!snapshot.transcript.running && !steer) {
                viewModel.reducer.begin(
                    text.trim().ifBlank { "Attached ${uploaded.size} file(s)" },
                )
                viewModel.mutable.update { it.copy(transcript = viewModel.reducer.state) }
            }
            // steer yields the literal "steer", so the queued, voice_stopped and streaming
            // branches below never match it.
            val state = if (steer) {
                api.steer(prompt)
                "steer"
            } else {
                api.send(prompt)
            }
            if (viewModel.client != api || generation != viewModel.conversationGeneration) {
                return
            }
            if (state == "queued") {
                // A queued send records its text in the reducer and reattaches, falling back to
                // the session used here.
                viewModel.reducer.queue(text.trim())
                api.attach(api.currentSession ?: session)
            }
            if (state == "voice_stopped") {
                // voice_stopped rolls the transcript back to the snapshot's messages.
                viewModel.reducer.reset(
                    snapshot.transcript.messages,
                    api.currentRuntimeId,
                    snapshot.transcript.running,
                )
                api.attach(api.currentSession ?: session)
            } else if (snapshot.transcript.running && state == "streaming") {
                api.attach(api.currentSession ?: session)
            }
            viewModel.ensureActiveContext(api, generation)

            // Voice sends keep the typed draft and attachments; other sends clear both.
            viewModel.mutable.update {
                it.copy(
                    transcript = viewModel.reducer.state,
                    draft = if (isVoice) it.draft else "",
                    attachments = if (isVoice) it.attachments else emptyList(),
                    sending = false,
                    queuedText = viewModel.reducer.queuedText,
                    notice = if (state == "voice_stopped") "Voice stopped" else it.notice,
                )
            }
            val originalSession = snapshot.session
            // Draft keys are "profile:id"; a send that started as a new chat also clears the
            // new-chat key, since that draft now belongs to the created session.
            val originalDraftKey = originalSession?.let { "${it.profile}:${it.id}" } ?: newChatDraftKey(
                snapshot.profile,
                snapshot.newChatProject,
            )
            val sessionDraftKey = "${session.profile}:${session.id}"
            if (!isVoice) {
                withContext(Dispatchers.IO) {
                    viewModel.clearDrafts(api, originalDraftKey, sessionDraftKey)
                }
            }
            viewModel.ensureActiveContext(api, generation)
            // Monitoring starts only while a turn runs or queued text remains, never after
            // voice_stopped.
            if (state != "voice_stopped" && (viewModel.reducer.state.running || viewModel.reducer.queuedText.isNotBlank())) {
                viewModel.monitor(api, session, generation)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not reported as a send error.
            throw error
        } catch (error: Exception) {
            // Failures from a stale client or generation are dropped without touching state.
            if (viewModel.client == api && generation == viewModel.conversationGeneration) {
                viewModel.reducer.reset(
                    snapshot.transcript.messages,
                    api.currentRuntimeId,
                    snapshot.transcript.running,
                )
                viewModel.mutable.update {
                    it.copy(
                        error = error.message
                            ?: "The message could not be sent. Review the session before trying again.",
                        transcript = viewModel.reducer.state,
                        loadingChat = false,
                        sending = false,
                        draft = if (isVoice) {
                            // The voice text is appended to the draft with blanks dropped: draft
                            // "a" and voiceText "b" give "a\n\nb"; an empty draft gives "b".
                            listOf(it.draft, voiceText ?: "")
                                .filter { value -> value.isNotBlank() }
                                .joinToString("\n\n")
                        } else {
                            it.draft
                        },
                    )
                }
            }
        }
    }
}
