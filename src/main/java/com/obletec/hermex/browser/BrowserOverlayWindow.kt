/*
 * Draws a floating assistant over a browser from an accessibility service. When collapsed it is a
 * draggable pill with a microphone and a level meter. When expanded it is a wider card with a
 * summary, an error line, controls and an optional inline text field. Callers push state through
 * update, which prunes drafts, cancels stale voice sessions and decides whether to expand.
 * refreshVisibility then swaps the single attached view via remove/add on the WindowManager and
 * keeps it on screen. Voice results flow from a lazily built BrowserVoiceInput through startVoice
 * into answer or submitMessage, and are accepted only while voiceTarget still matches. The view
 * references are valid only while a view is attached. The shared bubbleX/bubbleY position carries
 * across pill and card.
 */
package com.obletec.hermex.browser

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.view.accessibility.AccessibilityWindowInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obletec.hermex.R
import com.obletec.hermex.data.Wire
import kotlin.math.abs
import org.json.JSONObject

/**
 * The drag listeners consume touches and call performClick themselves only when the gesture stayed
 * within touch slop, so the lint check is suppressed for the whole class.
 */
@SuppressLint("ClickableViewAccessibility")
internal class BrowserOverlayWindow(
    private val service: AccessibilityService,
    private val browserVisible: () -> Boolean
) {
    /**
     * Used for every addView, updateViewLayout and removeView; the non-null assertion makes
     * construction fail if the service is unavailable.
     */
    private val manager = service.getSystemService(WindowManager::class.java)!!
    private val keyboard =
        service.getSystemService(InputMethodManager::class.java)!!
    /**
     * Scale factor read once by dp(); later density changes are not picked up.
     */
    private val density = service.resources.displayMetrics.density
    private val inkColor = Color.rgb(243, 246, 248)
    private val muted = Color.rgb(163, 175, 183)
    private val accent = Color.rgb(172, 239, 214)

    /**
     * The one view currently in the WindowManager, tagged "bubble" or "panel", or null when
     * nothing is shown; refreshVisibility compares the tag to decide whether to rebuild.
     */
    private var attached: View? = null
    /**
     * Params of the attached view, mutated in place for drags and focus-flag changes and then
     * reapplied with updateViewLayout.
     */
    private var layout: WindowManager.LayoutParams? = null
    private var state = PhoneBrowserOverlayState()
    private var callbacks = BrowserOverlayCallbacks()
    /**
     * Chooses the card over the pill on the next refreshVisibility; reset to false whenever the
     * state turns invisible.
     */
    private var expanded = false
    /**
     * Holds per-question draft text keyed by draftKey, while messageDraft holds the free message
     * typed or dictated when no request is pending.
     */
    private val drafts = BrowserOverlayDrafts()
    private var messageDraft = ""
    /**
     * Starts near the right edge, for example 1080 px wide at density 2.75 gives 1080 - 330 = 750.
     */
    private var bubbleX =
        service.resources.displayMetrics.widthPixels - dp(120)
    private var bubbleY = dp(112)
    /**
     * Target keys whose inline text field is toggled open; "normal-message" stands for the free
     * message field.
     */
    private val writing = mutableSetOf<String>()
    private var keyboardRow: LinearLayout? = null
    /**
     * Describes what renderKeyboard last built; null forces the next call to rebuild.
     */
    private var keyboardSignature: String? = null
    private var cardText: TextView? = null
    private var cardError: TextView? = null
    /**
     * Point at the meter and microphone of whichever view is attached, so updateCompactVoice works
     * for both the pill and the card.
     */
    private var pillMeter: BrowserAudioLevelView? = null
    private var pillMicrophone: ImageButton? = null
    private val soundPolicy = BrowserSoundPolicy()
    private var interactionSounds: BrowserInteractionSounds? = null
    /**
     * Shown in the card error line only when state.error is null; cleared when a new voice session
     * starts or on close.
     */
    private var lastVoiceError: String? = null
    /**
     * Key the running voice session belongs to; result callbacks drop text once this is cleared or
     * replaced.
     */
    private var voiceTarget: String? = null
    /**
     * The first lambda lets voice keep running only while the overlay is wanted, a target is set,
     * a view is attached and the browser is in front; an exception from browserVisible counts as
     * not visible.
     */
    private val voice by lazy {
        BrowserVoiceInput(service,
            {
                state.visible && voiceTarget != null && attached != null &&
                    runCatching { browserVisible() }.getOrDefault(false)
            },
            ::voiceChanged) { ready ->
            sounds().playInteraction(ready)
        }
    }

    /**
     * The state is stored first, so the checks below and the refreshVisibility at the end all read
     * the new value.
     */
    fun update(
        value: PhoneBrowserOverlayState,
        handlers: BrowserOverlayCallbacks
    ) {
        val previous = state
        state = value
        callbacks = handlers
        if (!value.visible) {
            expanded = false
            cancelVoice()
        }
        // Request lists are compared by their joined JSON text, so any field change or reordering
        // counts as a new set.
        if (previous.requests.signature() != value.requests.signature()) {
            cancelVoice()
            val keys = value.requests
                .flatMap(BrowserOverlayRequests::questions)
                .filterNot(BrowserOverlayQuestion::isLocked)
                .map(BrowserOverlayQuestion::draftKey)
                .toSet()
            // Drafts survive only for unlocked questions still present; if question b becomes
            // locked, only a's draft remains from a and b.
            drafts.retain(keys)
            writing.retainAll(keys + "normal-message")
        }
        // Auto-expansion happens only when the request set changes, so a card the user collapsed
        // stays collapsed while the same requests are pending.
        if (value.visible && value.requests.isNotEmpty() &&
            previous.requests.signature() != value.requests.signature()
        ) expanded = true
        // A new reply opens the card unless a voice session is running; reading voice.active also
        // creates the lazy voice object.
        if (value.visible && value.reply.isNotBlank() &&
            value.reply != previous.reply && !voice.active
        ) expanded = true
        refreshVisibility()
    }

    /**
     * Central reconcile step, called after every state, voice or expansion change.
     */
    fun refreshVisibility() {
        if (!state.visible ||
            !runCatching { browserVisible() }.getOrDefault(false)
        ) {
            // Passing state.visible marks the removal as temporary when the overlay is still
            // wanted but the browser is not in front, which lets remove keep voice setup alive.
            remove(temporaryForegroundChange = state.visible)
            return
        }
        if (expanded) {
            val cardWidth = cardWidth()
            // A width mismatch, for example after rotation changes widthPixels, also rebuilds the
            // card.
            if (attached?.tag != "panel" ||
                layout?.width != cardWidth
            ) {
                remove()
                showPanel()
            }
            updatePanel()
        } else {
            if (attached?.tag != "bubble") {
                remove()
                showBubble()
            }
            // Re-clamps the pill whenever the display changes: x stays in [0, width - pill width]
            // and y in [28dp, height - 80dp]; a 297 px pill on a 1080 px screen caps x at 783.
            layout?.let { params ->
                val view = attached ?: return@let
                val x = params.x.coerceIn(
                    0,
                    (service.resources.displayMetrics.widthPixels -
                        params.width).coerceAtLeast(0)
                )
                val y = params.y.coerceIn(
                    dp(28),
                    (service.resources.displayMetrics.heightPixels -
                        dp(80)).coerceAtLeast(dp(28))
                )
                if (params.x != x || params.y != y) {
                    params.x = x
                    params.y = y
                    bubbleX = x
                    bubbleY = y
                    runCatching { manager.updateViewLayout(view, params) }
                }
            }
            updateCompactVoice()
        }
        // Short-circuiting means soundPolicy.next is consulted only when a view is attached and no
        // recording runs, so cues never overlap voice capture.
        if (attached != null && !voice.active) when (
            soundPolicy.next(state.requests)
        ) {
            BrowserSoundCue.INTERACTION -> sounds().playInteraction()
            BrowserSoundCue.QUESTION -> sounds().playQuestion()
            null -> Unit
        }
        // Runs on every refresh, so a paused voice session can continue once the browser is
        // visible again.
        voice.resumeWhenVisible()
    }

    /**
     * Full teardown: unlike remove, this also discards drafts and resets the sound policy.
     */
    fun close() {
        cancelVoice()
        remove()
        drafts.clear()
        messageDraft = ""
        writing.clear()
        lastVoiceError = null
        interactionSounds?.close()
        interactionSounds = null
        soundPolicy.reset()
    }

    /**
     * Lazily created and recreated after close has released the previous instance.
     */
    private fun sounds(): BrowserInteractionSounds =
        interactionSounds ?: BrowserInteractionSounds(service)
            .also { interactionSounds = it }

    /**
     * The window is not focusable by default, so the browser keeps key input; it is also not
     * touch-modal, so touches outside pass through. input() clears the focus flag only when a
     * field is touched.
     */
    private fun params(width: Int, height: Int) = WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        PixelFormat.TRANSLUCENT
    ).apply {
        // Top-start gravity makes x and y plain offsets from the screen's top-left corner.
        gravity = Gravity.TOP or Gravity.START
        title = "SommoHermes browser assistant"
        softInputMode =
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    }

    /**
     * The pill is a 48dp row with the microphone and a meter. Tapping the row or the meter expands
     * the card, while dragging either one moves the pill.
     */
    private fun showBubble() {
        val container = row().apply {
            tag = "bubble"
            background = glass(24)
            elevation = dp(8).toFloat()
            minimumHeight = dp(48)
            setPadding(dp(4), 0, dp(4), 0)
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setOnClickListener {
                expanded = true
                refreshVisibility()
            }
        }
        val microphone = icon(
            R.drawable.ic_browser_mic,
            "Speak to AI",
            true
        ) {
            // While listening, the microphone finishes the answer; in any other active phase it
            // cancels; otherwise it starts the voice mode that fits the current requests.
            if (voice.active) {
                if (voice.state.phase == BrowserVoicePhase.LISTENING) {
                    voice.finish()
                } else {
                    cancelVoice()
                }
            } else startPreferredVoice()
        }
        pillMicrophone = microphone
        container.addView(
            microphone,
            LinearLayout.LayoutParams(dp(48), dp(48))
        )
        val meter = BrowserAudioLevelView(service).apply {
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_YES
            setOnClickListener {
                expanded = true
                refreshVisibility()
            }
        }
        pillMeter = meter
        container.addView(meter, LinearLayout.LayoutParams(0, dp(48), 1f))
        // For example, density 2.75 on a 1080 px screen gives min(297, 1014) = 297 px.
        val width = minOf(dp(108), service.resources.displayMetrics.widthPixels - dp(24))
        val params = params(width, dp(48)).apply {
            x = bubbleX.coerceIn(
                0,
                (service.resources.displayMetrics.widthPixels - width).coerceAtLeast(0)
            )
            // y is taken unclamped here; refreshVisibility clamps it right after showBubble
            // returns.
            y = bubbleY
        }
        // Drag state lives in the listener's closure and is reset on every ACTION_DOWN.
        var startX = 0
        var startY = 0
        var touchX = 0f
        var touchY = 0f
        var dragged = false
        val slop = ViewConfiguration.get(service).scaledTouchSlop
        val touch = View.OnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = params.x
                    startY = params.y
                    touchX = event.rawX
                    touchY = event.rawY
                    dragged = false
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val moveX = event.rawX - touchX
                    val moveY = event.rawY - touchY
                    // A move past the scaled touch slop on either axis turns the gesture into a
                    // drag for the rest of it, so small jitter still counts as a tap.
                    if (abs(moveX) > slop || abs(moveY) > slop) {
                        dragged = true
                    }
                    if (dragged) {
                        // The new position is the start position plus the raw screen delta, so the
                        // pill follows the finger regardless of view-local coordinates.
                        params.x = (startX + moveX.toInt()).coerceIn(
                            0,
                            (service.resources.displayMetrics.widthPixels - width)
                                .coerceAtLeast(0)
                        )
                        params.y = (startY + moveY.toInt()).coerceIn(
                            dp(28),
                            (service.resources.displayMetrics.heightPixels -
                                dp(80)).coerceAtLeast(dp(28))
                        )
                        // Saved so a later pill or card opens where this one was left.
                        bubbleX = params.x
                        bubbleY = params.y
                        runCatching { manager.updateViewLayout(container, params) }
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    // Only an undragged gesture reaches the click listener that expands the card.
                    if (!dragged) view.performClick()
                    true
                }

                MotionEvent.ACTION_CANCEL -> true
                else -> false
            }
        }
        // Container and meter share one listener and thus one drag state; the microphone keeps its
        // own click handling.
        container.setOnTouchListener(touch)
        meter.setOnTouchListener(touch)
        add(container, params)
        updateCompactVoice()
    }

    /**
     * The card stacks a header with a tappable summary and a collapse button, a hidden error line,
     * a divider, and a control row. The control row holds the microphone, meter, edit, chat and
     * stop buttons. Below it sits a column that renderKeyboard fills.
     */
    private fun showPanel() {
        val card = column().apply {
            tag = "panel"
            setPadding(dp(8), dp(6), dp(8), dp(6))
            background = glass(22)
            elevation = dp(10).toFloat()
        }
        val header = row()
        val title = text("", 14f).apply {
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(8), dp(6), 0, dp(6))
            includeFontPadding = false
            setLineSpacing(dp(2).toFloat(), 1f)
            setOnClickListener {
                expanded = false
                refreshVisibility()
            }
        }
        header.addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        cardText = title
        header.addView(icon(
            R.drawable.ic_browser_collapse,
            "Collapse assistant",
            false
        ) {
            expanded = false
            refreshVisibility()
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
        card.addView(header)
        val error = text("", 12f).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(Color.rgb(255, 184, 170))
            visibility = View.GONE
        }
        card.addView(error)
        cardError = error
        card.addView(View(service).apply {
            setBackgroundColor(Color.argb(18, 255, 255, 255))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).apply {
            leftMargin = dp(8)
            rightMargin = dp(8)
            topMargin = dp(2)
            bottomMargin = dp(2)
        })
        val controls = row()
        controls.addView(icon(
            R.drawable.ic_browser_mic,
            "Speak answer",
            true
        ) {
            if (voice.active) {
                if (voice.state.phase == BrowserVoicePhase.LISTENING) {
                    voice.finish()
                } else {
                    cancelVoice()
                }
            } else startPreferredVoice()
        },
            LinearLayout.LayoutParams(0, dp(48), 1f)
        )
        // The microphone was the last child added, so this fetches it without keeping a separate
        // reference.
        pillMicrophone = controls.getChildAt(
            controls.childCount - 1
        ) as ImageButton
        val meter = BrowserAudioLevelView(service).apply {
            importantForAccessibility =
                View.IMPORTANT_FOR_ACCESSIBILITY_YES
            setOnClickListener {
                expanded = false
                refreshVisibility()
            }
        }
        pillMeter = meter
        controls.addView(meter, LinearLayout.LayoutParams(0, dp(48), 1f))
        // With no inline target, such as several requests or a multi-choice question, the edit
        // button falls back to the full chat.
        controls.addView(icon(R.drawable.ic_browser_edit, "Write an answer", false) {
            val key = inlineTargetKey()
            if (key == null) openChat() else {
                cancelVoice()
                // Tapping again toggles the inline text field off, which gives key input back
                // to the browser and hides the keyboard.
                if (!writing.add(key)) {
                    writing.remove(key)
                    // This flag change takes effect through the updateViewLayout call below.
                    layout?.let { it.flags = it.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE }
                    keyboard.hideSoftInputFromWindow(card.windowToken, 0)
                }
                renderKeyboard()
                // Any use of the edit button moves the card to 48dp from the top without updating
                // bubbleY.
                layout?.let { params ->
                    params.y = dp(48)
                    runCatching { manager.updateViewLayout(card, params) }
                }
            }
        }, LinearLayout.LayoutParams(0, dp(48), 1f))
        controls.addView(icon(R.drawable.ic_browser_chat, "Open full chat", false) { openChat() },
            LinearLayout.LayoutParams(0, dp(48), 1f))
        controls.addView(icon(R.drawable.ic_browser_stop, "Stop agent and browser control", false) {
            cancelVoice()
            // callbacks.stop is called after the voice session has been cancelled.
            callbacks.stop()
        }.apply { imageTintList = ColorStateList.valueOf(Color.rgb(236, 155, 157)) },
            LinearLayout.LayoutParams(0, dp(48), 1f))
        card.addView(controls)
        keyboardRow = column().also { card.addView(it) }
        // The new card has an empty keyboard column, so the signature is reset to force
        // renderKeyboard to fill it.
        keyboardSignature = null
        val width = cardWidth()
        val params = params(width, WindowManager.LayoutParams.WRAP_CONTENT).apply {
            x = bubbleX.coerceIn(
                0,
                (service.resources.displayMetrics.widthPixels - width).coerceAtLeast(0)
            )
            y = bubbleY
        }
        // Title and meter drag the card and collapse it on a tap; this listener keeps the whole
        // card height on screen.
        val drag = dragListener(card, params)
        cardText?.setOnTouchListener(drag)
        pillMeter?.setOnTouchListener(drag)
        add(card, params)
    }

    private fun updatePanel() {
        val summary = compactSummary()
        // Text is reassigned only when it differs.
        if (cardText?.text?.toString() != summary) cardText?.text = summary
        updateCardError()
        renderKeyboard()
        updateCompactVoice()
    }

    /**
     * Returns a question only for a single "clarify" request, picking its first unlocked question;
     * any other shape yields null.
     */
    private fun currentQuestion(): Pair<JSONObject, BrowserOverlayQuestion>? {
        val request = state.requests.singleOrNull() ?: return null
        if (request.optString("method") != "clarify") return null
        val question = BrowserOverlayRequests.questions(request)
            .firstOrNull { it.isLocked.not() } ?: return null
        return request to question
    }

    /**
     * Only single-choice questions with at most three choices are answered inside the overlay;
     * others need the chat.
     */
    private fun inlineQuestion(): Pair<JSONObject, BrowserOverlayQuestion>? =
        currentQuestion()?.takeIf { (_, question) ->
            question.multiple.not() && question.choices.size <= 3
        }

    /**
     * "normal-message" when nothing is pending, the inline question's draftKey when one exists,
     * and null otherwise, which disables the microphone and redirects editing to the chat.
     */
    private fun inlineTargetKey(): String? = when {
        state.requests.isEmpty() -> "normal-message"
        else -> inlineQuestion()?.second?.draftKey
    }

    /**
     * Precedence: current question, then several requests, then one request by method, then reply,
     * status and finally "Ready".
     */
    private fun compactSummary(): String {
        currentQuestion()?.let { (request, question) ->
            val questions = BrowserOverlayRequests.questions(request)
            // For questions q1, q2, q3 with q2 current, the prefix becomes "2/3 · ".
            val position = questions.indexOfFirst { it.id == question.id } + 1
            val prefix = if (questions.size > 1) "$position/${questions.size} · " else ""
            val base = buildString {
                append(prefix).append(question.prompt)
                if (question.multiple.not() && question.choices.size <= 3) {
                    if (question.choices.isNotEmpty()) {
                        append("\n").append(question.choices.joinToString(" · "))
                    }
                } else append(" Open the chat to review the choices.")
            }
            // Capped at 900 characters so the three-line title stays bounded.
            return base.take(900)
        }
        if (state.requests.isNotEmpty()) {
            if (state.requests.size > 1) {
                return "Hermes has ${state.requests.size} requests. " +
                    "Open the chat to review them."
            }
            val request = state.requests.first()
            // For approval, the text Wire.text reads from the description and command keys is
            // used, with a generic sentence when it is blank, capped at 500 characters.
            return when (request.optString("method")) {
                "approval" -> request.optJSONObject("params")
                    .orEmpty().let { params ->
                        Wire.text(params, "description", "command")
                            .ifBlank { "Your approval is needed." }.take(500)
                    } + " Open the chat to review."
                "clarify" -> BrowserOverlayRequests.questions(request).let {
                    // Reached only when currentQuestion found no unlocked question; a list with
                    // every question locked reads as already answered.
                    when {
                        it.isEmpty() -> "Open the chat to answer Hermes."
                        it.all(BrowserOverlayQuestion::isLocked) ->
                            "Answer sent. Waiting for Hermes."
                        else -> "Open the chat to answer Hermes."
                    }
                }
                "sudo", "secret" -> "A secure reply is needed. Open the chat."
                else -> "Open the chat to complete this request."
            }
        }
        // The reply wins over status; both are blank-checked so the card never shows an empty
        // summary.
        return state.reply.take(900).ifBlank {
            state.status.ifBlank { "Ready" }
        }
    }

    private fun updateCardError() {
        // A state error takes precedence over the last voice error.
        val error = state.error ?: lastVoiceError
        cardError?.apply {
            visibility = if (error.isNullOrBlank()) View.GONE else View.VISIBLE
            if (text.toString() != error.orEmpty()) text = error.orEmpty()
            contentDescription = error
        }
    }

    /**
     * Rebuilds the inline field only when the target, its open flag or the question change. This
     * preserves typed text and cursor across refreshes, for example with the signature
     * "normal-message:true:null".
     */
    private fun renderKeyboard() {
        val container = keyboardRow ?: return
        val target = inlineTargetKey()
        val question = inlineQuestion()
        val signature = "$target:${target != null && writing.contains(target)}:${question?.first}"
        if (signature == keyboardSignature) return
        keyboardSignature = signature
        // Focus is noted before the views are cleared so the rebuilt field can take it back.
        val hadFocus = container.findFocus() != null
        container.removeAllViews()
        if (target == null || target !in writing) return
        // The field starts from messageDraft for the free message or from the question's draft,
        // and every keystroke writes back to the same place.
        val value = if (question == null) messageDraft else drafts.get(target).text
        val edit = row()
        val field = input("Your answer", value) { updated ->
            if (question == null) messageDraft = updated
            else drafts.get(target).text = updated
        }.apply { tag = target }
        edit.addView(field, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        edit.addView(icon(R.drawable.ic_browser_send, "Send answer", false) {
            val draft = if (question == null) messageDraft
            else drafts.get(target).text
            // Blank drafts are ignored; otherwise an inline question is answered, and without one
            // the text is sent as a message.
            if (draft.isNotBlank()) question?.let {
                answer(it.first, draft, true, it.second.id)
            } ?: submitMessage(draft)
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
        container.addView(edit)
        if (hadFocus) field.requestFocus()
    }

    private fun updateVoiceControls() {
        updateCompactVoice()
        updateCardError()
    }

    /**
     * Picks the voice mode the same way inlineTargetKey picks a target, opening the chat when
     * neither applies.
     */
    private fun startPreferredVoice() {
        val question = inlineQuestion()
        when {
            question != null -> startQuestionVoice(
                question.first, question.second
            )
            state.requests.isEmpty() -> startMessageVoice()
            else -> openChat()
        }
    }

    private fun updateCompactVoice() {
        val phase = voice.state.phase
        val listening = phase == BrowserVoicePhase.LISTENING
        pillMeter?.setLevel(listening, voice.state.level)
        // The first matching case wins, so voice phases outrank errors, pending requests and busy
        // state.
        val label = when {
            listening -> "Listening"
            phase == BrowserVoicePhase.PREPARING -> "Preparing voice"
            phase == BrowserVoicePhase.TRANSCRIBING -> "Finishing answer"
            voice.state.error != null || state.error != null -> "Needs attention"
            state.requests.isNotEmpty() -> "Answer needed"
            state.busy -> "Working"
            else -> "Ready"
        }
        val meterDescription = "AI assistant. $label. " +
            if (expanded) "Tap to collapse; drag to move." else "Tap to open; drag to move."
        if (pillMeter?.contentDescription?.toString() != meterDescription) {
            pillMeter?.contentDescription = meterDescription
        }
        // The microphone stays usable while a session runs even if no inline target remains, so
        // the user can still finish or cancel.
        val inline = voice.active || inlineTargetKey() != null
        val microphoneDescription = when {
            listening -> "Finish voice answer"
            voice.active -> "Cancel voice"
            inline -> "Speak to AI. $label."
            else -> "Review this request in the full chat."
        }
        pillMicrophone?.apply {
            isEnabled = inline
            alpha = if (inline) 1f else .45f
            if (contentDescription?.toString() != microphoneDescription) contentDescription = microphoneDescription
            // Activation switches the primary background in icon() to its lighter activated colour
            // while listening.
            isActivated = listening
            val tint = Color.rgb(21, 45, 38)
            if (imageTintList?.defaultColor != tint) imageTintList = ColorStateList.valueOf(tint)
        }
    }

    /**
     * Any voice error is remembered and forces the card open if the pill is showing, because only
     * the card has an error line.
     */
    private fun voiceChanged(next: BrowserVoiceState) {
        next.error?.let { error ->
            lastVoiceError = error
            if (state.visible && attached?.tag != "panel") {
                expanded = true
                refreshVisibility()
            }
        }
        updateVoiceControls()
    }

    private fun startQuestionVoice(
        request: JSONObject,
        question: BrowserOverlayQuestion
    ) {
        // The request is rechecked both before starting and when text arrives, so a transcript for
        // a request that has since changed is discarded.
        if (!BrowserOverlayRequests.isCurrent(request, state.requests) ||
            question.isLocked
        ) return
        startVoice(question.draftKey) { text ->
            if (BrowserOverlayRequests.isCurrent(request, state.requests)) {
                // The transcript is also stored as the draft before sending.
                drafts.get(question.draftKey).text = text
                answer(request, text, true, question.id)
            }
        }
    }

    private fun startMessageVoice() {
        // Free messages are only dictated when no request is pending, and the result is dropped if
        // one arrived meanwhile.
        if (state.requests.isNotEmpty()) return
        startVoice("normal-message") { text ->
            if (state.requests.isEmpty()) submitMessage(text)
        }
    }

    /**
     * Any previous session is cancelled before voiceTarget is set, so its late callbacks no longer
     * match the key.
     */
    private fun startVoice(key: String, result: (String) -> Unit) {
        if (!state.visible ||
            !runCatching { browserVisible() }.getOrDefault(false)
        ) return
        cancelVoice()
        lastVoiceError = null
        voiceTarget = key
        // The first callback delivers the final text only while the key still matches and both the
        // overlay and the browser are visible.
        voice.start({ text ->
            if (voiceTarget == key && state.visible &&
                runCatching { browserVisible() }.getOrDefault(false)
            ) result(text)
        }) { text ->
            if (voiceTarget == key && state.visible) {
                // The second callback needs only a matching key and visible state; it stores the
                // text in messageDraft and hands it to callbacks.review.
                messageDraft = text
                callbacks.review(text)
            }
        }
    }

    private fun submitMessage(value: String) {
        // The trimmed text stays as the draft; it is cleared and the card collapses only when
        // callbacks.message returns true, so a refused message can be resent.
        val text = value.trim()
        messageDraft = text
        if (text.isNotEmpty() && callbacks.message(text)) {
            messageDraft = ""
            expanded = false
            refreshVisibility()
        }
    }

    private fun cancelVoice() {
        // Clearing the target first makes any result still in flight fail the voiceTarget checks.
        voiceTarget = null
        voice.cancel()
        interactionSounds?.stop()
        updateVoiceControls()
    }

    private fun openChat() {
        cancelVoice()
        callbacks.open()
    }

    private fun answer(
        request: JSONObject,
        value: String,
        question: Boolean,
        questionId: String?
    ) {
        // Stale requests are ignored; after a send the card collapses back to the pill.
        if (!BrowserOverlayRequests.isCurrent(request, state.requests)) return
        callbacks.answer(request, value, question, questionId, false)
        expanded = false
        refreshVisibility()
    }

    /**
     * Builds a multi-line field that forwards every text change to changed. On the first touch it
     * makes the overlay focusable so the soft keyboard can attach.
     */
    private fun input(
        hint: String,
        value: String,
        changed: (String) -> Unit
    ) = EditText(service).apply {
        setHint(hint)
        setText(value)
        setTextColor(inkColor)
        setHintTextColor(muted)
        textSize = 16f
        minHeight = dp(48)
        maxLines = 3
        inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        setPadding(dp(12), dp(10), dp(12), dp(10))
        background = rounded(Color.argb(24, 255, 255, 255), 14)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                source: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                source: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) = changed(source?.toString().orEmpty())

            override fun afterTextChanged(edited: Editable?) = Unit
        })
        setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                val view = attached
                val params = this@BrowserOverlayWindow.layout
                if (view != null && params != null) {
                    // The overlay must become focusable before the keyboard can open.
                    params.flags = params.flags and
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
                    runCatching { manager.updateViewLayout(view, params) }
                    // Focus and keyboard are requested after the layout update is posted, once the
                    // window can accept focus.
                    post {
                        requestFocus()
                        keyboard.showSoftInput(
                            this,
                            InputMethodManager.SHOW_IMPLICIT
                        )
                    }
                }
            }
            // Returning false lets the EditText still handle the touch itself, for example to
            // place the cursor.
            false
        }
    }

    /**
     * On a RuntimeException from addView, nothing is recorded as attached, so the next
     * refreshVisibility tries again.
     */
    private fun add(view: View, params: WindowManager.LayoutParams) {
        try {
            manager.addView(view, params)
            attached = view
            layout = params
        } catch (_: RuntimeException) {
            attached = null
            layout = null
        }
    }

    private fun remove(temporaryForegroundChange: Boolean = false) {
        // Voice setup survives while this app itself is in front asking for the microphone.
        val keepLauncherPermissionVoice = temporaryForegroundChange &&
            voice.state.phase == BrowserVoicePhase.PREPARING &&
            (BrowserMicrophoneAccess.permissionInProgress || voice.awaitingBrowser) &&
            ownApplicationForeground()
        // A temporary removal cancels voice unless the microphone setup exception above applies.
        if (temporaryForegroundChange && keepLauncherPermissionVoice.not()) {
            cancelVoice()
        }
        if (temporaryForegroundChange) interactionSounds?.stop()
        // With no view attached the method stops here, after any voice and sound handling.
        val view = attached ?: return
        // A permanent removal always ends the voice session.
        if (temporaryForegroundChange.not()) cancelVoice()
        attached = null
        layout = null
        // View references are dropped so later updates cannot touch a detached view.
        cardText = null
        cardError = null
        keyboardRow = null
        pillMeter = null
        pillMicrophone = null
        // The keyboard is hidden with the old window token before the view is removed.
        keyboard.hideSoftInputFromWindow(view.windowToken, 0)
        runCatching { manager.removeView(view) }
    }

    private fun text(value: String, size: Float) = TextView(service).apply {
        text = value
        textSize = size
        setTextColor(inkColor)
        setPadding(0, dp(5), 0, dp(5))
    }

    /**
     * Builds a 48dp image button. Primary buttons get the accent background, with a lighter
     * activated variant. The 6dp inset keeps the visible shape smaller than the touch target, and
     * the ripple is masked to the same rounded shape.
     */
    private fun icon(
        resource: Int,
        description: String,
        primary: Boolean,
        action: () -> Unit
    ) = ImageButton(service).apply {
        setImageResource(resource)
        imageTintList = ColorStateList.valueOf(
            if (primary) Color.rgb(21, 45, 38) else Color.rgb(196, 207, 214)
        )
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        val shape = if (primary) {
            StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_activated),
                    rounded(Color.rgb(215, 255, 239), 18)
                )
                addState(IntArray(0), rounded(accent, 18))
            }
        } else rounded(Color.TRANSPARENT, 18)
        background = InsetDrawable(
            RippleDrawable(
                ColorStateList.valueOf(
                    Color.argb(if (primary) 45 else 28, 255, 255, 255)
                ),
                shape,
                rounded(Color.WHITE, 18)
            ),
            dp(6)
        )
        setPadding(dp(12), dp(12), dp(12), dp(12))
        contentDescription = description
        minimumWidth = dp(48)
        minimumHeight = dp(48)
        setOnClickListener { action() }
    }

    /**
     * For example, density 2.75 on a 1080 px screen gives min(748, 1014) = 748 px.
     */
    private fun cardWidth() =
        minOf(dp(272), service.resources.displayMetrics.widthPixels - dp(24))

    /**
     * Works like the pill's drag handling, but bounds x by params.width and y by the root's
     * measured height plus 24dp, so the whole card stays visible.
     */
    private fun dragListener(
        root: View,
        params: WindowManager.LayoutParams
    ): View.OnTouchListener {
        var startX = 0
        var startY = 0
        var touchX = 0f
        var touchY = 0f
        var dragged = false
        val slop = ViewConfiguration.get(service).scaledTouchSlop
        return View.OnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = params.x
                    startY = params.y
                    touchX = event.rawX
                    touchY = event.rawY
                    dragged = false
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val moveX = event.rawX - touchX
                    val moveY = event.rawY - touchY
                    if (abs(moveX) > slop || abs(moveY) > slop) {
                        dragged = true
                    }
                    if (dragged) {
                        params.x = (startX + moveX.toInt()).coerceIn(
                            0,
                            (service.resources.displayMetrics.widthPixels - params.width)
                                .coerceAtLeast(0)
                        )
                        params.y = (startY + moveY.toInt()).coerceIn(
                            dp(28),
                            (service.resources.displayMetrics.heightPixels -
                                root.height - dp(24)).coerceAtLeast(dp(28))
                        )
                        bubbleX = params.x
                        bubbleY = params.y
                        runCatching { manager.updateViewLayout(root, params) }
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    if (!dragged) view.performClick()
                    true
                }

                MotionEvent.ACTION_CANCEL -> true
                else -> false
            }
        }
    }

    /**
     * Lets approval requests without params fall through to the generic text.
     */
    private fun JSONObject?.orEmpty() = this ?: JSONObject()

    private fun column() = LinearLayout(service).apply {
        orientation = LinearLayout.VERTICAL
    }

    private fun row() = LinearLayout(service).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    private fun rounded(color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radius).toFloat()
    }

    /**
     * Vertical gradient with a faint light stroke, shared by the pill and the card.
     */
    private fun glass(radius: Int) = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(Color.argb(250, 35, 44, 50), Color.argb(250, 23, 30, 35))
    ).apply {
        cornerRadius = dp(radius).toFloat()
        setStroke(dp(1), Color.argb(40, 220, 239, 234))
    }

    /**
     * Checks whether the topmost application window, by layer, belongs to this package; with no
     * such window or root it answers true.
     */
    private fun ownApplicationForeground(): Boolean {
        val windows = service.windows ?: emptyList()
        return try {
            val root = windows.filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION }
                .maxByOrNull(AccessibilityWindowInfo::getLayer)
                ?.root
                ?: return true
            try {
                root.packageName?.toString() == service.packageName
            } finally {
                // The root node and every window info are recycled in finally blocks, even when
                // the check returns early.
                root.recycle()
            }
        } finally {
            windows.forEach(AccessibilityWindowInfo::recycle)
        }
    }

    /**
     * Joins each request's JSON text with newlines; used only for change detection in update.
     */
    private fun List<JSONObject>.signature() =
        joinToString("\n") { it.toString() }

    /**
     * Rounds half up, for example 28 at density 2.625 gives 73.5 + 0.5, which is 74 px.
     */
    private fun dp(value: Int) = (value * density + .5f).toInt()
}
