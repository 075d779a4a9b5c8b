package com.obletec.hermex

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obletec.hermex.browser.PhoneBrowserAccess
import com.obletec.hermex.browser.PhoneBrowserOverlay
import com.obletec.hermex.browser.PhoneBrowserOverlayState
import com.obletec.hermex.browser.PhoneBrowserSessionService
import com.obletec.hermex.data.BrowserController
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.system.AgentRunService
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = mutable

    var client: HermesClient? = null
        private set
    private var conversationGeneration = 0
    private var background = false
    private var browserController: BrowserController? = null
    private var browserJob: Job? = null

    private suspend fun armPhoneBrowser(api: HermesClient, generation: Int) {
        ensureActiveContext(api, generation)
        // An active controller is reused, and the checks below run only when arming a new one.
        if (browserController?.state?.value?.active == true) {
            return
        }
        if (background) {
            error("Open SommoHermes to start phone browser control, then send again.")
        }
        if (!PhoneBrowserAccess.connected.value) {
            error(
                "Enable SommoHermes Assistant in Android accessibility settings, " +
                    "or revoke this server's browser permission to use ordinary chat.",
            )
        }
        val preflight = mutable.value
        val installId = api.serverInfo?.installId
        // Browser trust holds only for the install id it was granted to. A missing or blank id
        // never passes.
        if (
            !preflight.phoneBrowserTrusted ||
            preflight.server?.installId != installId ||
            installId.isNullOrBlank()
        ) {
            error("Reconnect to verify this server before using its browser permission.")
        }
        if (
            api.isLegacy ||
            preflight.session == null ||
            preflight.loadingChat
        ) {
            error("Open a direct Hermes chat first.")
        }
        // Only one phone-browser control may run at a time.
        if (browserController != null) {
            stopPhoneBrowser()
        }

        val controller = BrowserController(
            api = api,
            scope = viewModelScope,
            tools = PhoneBrowserAccess::execute,
        )
        browserController = controller
        // A false result means the foreground service did not start. The lambda is kept by the
        // service and stops browser control when the service ends.
        if (!PhoneBrowserSessionService.start(getApplication()) { stopPhoneBrowser() }) {
            stopPhoneBrowser()
            error(
                "Android could not start browser control. " +
                    "Open the app and enable notifications, then send again.",
            )
        }

        // Tear the controller down again if it fails before it is running.
        try {
            controller.start()
            // Recheck after start, since the server, profile or chat may have changed meanwhile.
            ensureActiveContext(api, generation)
            // stopPhoneBrowser may have run during start, through the service's stop callback or
            // another arm, leaving the field null or pointing at another controller.
            if (browserController !== controller || !controller.state.value.active) {
                error("Browser control stopped before sending. Try again with the phone unlocked.")
            }
            mutable.update {
                it.copy(
                    phoneBrowserActive = true,
                    phoneBrowserBusy = false,
                )
            }
            browserJob = viewModelScope.launch {
                try {
                    controller.run()
                } finally {
                    // Clear the field only if it still holds this controller, so a newer
                    // controller armed since then is not dropped.
                    if (browserController === controller) browserController = null
                }
            }
        } catch (cause: Throwable) {
            // Stop only a controller that is still this one, because stopPhoneBrowser would
            // otherwise tear down a newer one. The cause is rethrown either way.
            if (browserController === controller) stopPhoneBrowser()
            throw cause
        }
    }

    private fun browserOverlaySnapshot(value: AppState, inBackground: Boolean): BrowserOverlaySnapshot {
        val requests = value.transcript.requests.map { it.toString() }
        // Pending requests take priority over errors, and errors take priority over busy.
        val status = when {
            requests.isNotEmpty() -> "Waiting for your answer"
            value.error != null || value.transcript.error != null -> "Needs attention"
            value.phoneBrowserBusy || value.transcript.running || value.sending -> "Hermes is working"
            else -> "Ready"
        }
        return BrowserOverlaySnapshot(
            visible = value.phoneBrowserActive && inBackground,
            context = value.contextId,
            server = value.server?.id,
            profile = value.profile,
            session = value.session?.id,
            status = status,
            reply = if (value.transcript.running) "" else value.transcript.finalReply.ifBlank {
                value.transcript.messages.lastOrNull { it.role == "assistant" }?.text.orEmpty()
            }.take(4_000),
            requests = requests,
            error = value.error ?: value.transcript.error,
            busy = value.phoneBrowserBusy || value.transcript.running || value.sending,
        )
    }

    private fun publishBrowserOverlay(snapshot: BrowserOverlaySnapshot) {
        if (!snapshot.visible) {
            PhoneBrowserOverlay.hide()
            return
        }
        // Without a client the overlay is left unchanged.
        val published = client ?: return
        PhoneBrowserOverlay.update(
            state = PhoneBrowserOverlayState(
                visible = true,
                status = snapshot.status,
                reply = snapshot.reply,
                requests = snapshot.requests.map { JSONObject(it) },
                error = snapshot.error,
                busy = snapshot.busy,
            ),
            onSubmit = { request, choice, question, questionId, secret ->
                if (
                    stillCurrent(published, snapshot) &&
                    mutable.value.transcript.requests.any { it.optString("id") == request.optString("id") }
                ) {
                    answer(request, choice, question, questionId, secret)
                }
            },
            onOpen = { openCurrentChat(published, snapshot) },
            onStop = {
                if (stillCurrent(published, snapshot)) {
                    // A running turn is stopped first. Browser control ends only when nothing is
                    // running.
                    if (mutable.value.transcript.running) stop() else stopPhoneBrowser()
                }
            },
            onSendReplyActivity = { instruction ->
                val latest = mutable.value
                if (
                    stillCurrent(published, snapshot) &&
                    instruction.isNotBlank() &&
                    !latest.sending &&
                    !latest.loadingChat &&
                    latest.transcript.requests.isEmpty()
                ) {
                    submit(instruction)
                    true
                } else {
                    false
                }
            },
            onInsertIntoChat = { instruction ->
                if (stillCurrent(published, snapshot)) {
                    // Appends on a new line and skips blank parts, so draft "a" plus "b" gives
                    // "a\nb", and an empty draft gives just "b".
                    draft(listOf(mutable.value.draft, instruction).filter { it.isNotBlank() }.joinToString("\n"))
                    openCurrentChat(published, snapshot)
                }
            },
        )
    }

    private fun stillCurrent(published: HermesClient, snapshot: BrowserOverlaySnapshot): Boolean {
        // Overlay callbacks capture an older snapshot, so they act only while the client,
        // controller and chat are the ones it showed.
        if (client !== published || browserController?.state?.value?.active != true) return false
        val latest = mutable.value
        return latest.contextId == snapshot.context &&
            latest.server?.id == snapshot.server &&
            latest.profile == snapshot.profile &&
            latest.session?.id == snapshot.session &&
            latest.phoneBrowserActive
    }

    private fun openCurrentChat(published: HermesClient, snapshot: BrowserOverlaySnapshot) {
        if (!stillCurrent(published, snapshot)) return
        val intent = getApplication<Application>().packageManager
            .getLaunchIntentForPackage(getApplication<Application>().packageName)
        if (intent != null) {
            getApplication<Application>().startActivity(
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        }
    }

    fun stopPhoneBrowser() {
        // The field is cleared before closing, so the run job's finally and the active checks in
        // stillCurrent already see no controller.
        val controller = browserController
        browserController = null
        PhoneBrowserOverlay.reset()
        browserJob?.cancel()
        browserJob = null
        controller?.close()
        PhoneBrowserAccess.reset()
        PhoneBrowserSessionService.stop(getApplication())
        mutable.update {
            it.copy(
                phoneBrowserActive = false,
                phoneBrowserBusy = false,
            )
        }
        // Drop the idle connection once browser control ends while the app is in the background.
        if (controller != null && background && !AgentRunService.isActive()) {
            client?.suspendConnection()
        }
    }

    fun forkSession() {
        val session = mutable.value.session ?: return
        operation { api ->
            api.forkSession(session.id)
        }
    }

    fun changeModel(model: String, provider: String) {
        if (mutable.value.session == null) {
            // Without a session the choice is only stored for later.
            mutable.update {
                it.copy(
                    modelSelection = model to provider,
                )
            }
            return
        }
        // Captured before launching, so a chat switched meanwhile is detected.
        val generation = conversationGeneration
        operation { api ->
            ensureActiveContext(api = api, generation = generation)
            applyModel(api, model, provider)
            // Apply the model only to the generation it was selected for.
            if (client !== api || generation != conversationGeneration) return@operation
            mutable.update { value ->
                value.copy(session = value.session?.copy(model = model))
            }
        }
    }
}
