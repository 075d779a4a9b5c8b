/*
 * Drives the chat screen through MainActivity against the stub, from opening a seeded chat on the
 * home list. The helpers seed and open a chat, type and send a prompt with the button that matches
 * the run state, and wait for text to appear a number of times. The tests cover loading tool calls
 * and thinking, streaming, stopping and queueing, approvals and questions, attaching files and
 * camera photos, older pages of history, drafts and reporting. The companion starts one report
 * stub, lazily, and points the app at it through a system property.
 */
package com.obletec.hermex.ui

import androidx.core.content.IntentCompat
import android.provider.MediaStore
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.obletec.hermex.Destination
import com.obletec.hermex.ThroughMainActivity
import com.obletec.hermex.stub.Chat
import com.obletec.hermex.stub.ContentReportStub
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The chat screen, reached from home through MainActivity, against the agent server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest : ThroughMainActivity() {
    /**
     * Waits until at least count nodes show exactly this text.
     */
    private fun showsTimes(text: String, count: Int) = waitFor { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size >= count }

    /** Seeds a chat on the stand-in, connects, and opens it from the home list as a user does. */
    private fun open(vararg rows: JSONObject): Chat {
        val chat = stub.state.newChat("default", null, null, "Seeded")
        // With no rows given, the chat gets a single user message "hi".
        rows.ifEmpty { arrayOf(row("m0", "user", "hi")) }.forEach(chat::add)
        connect()
        shows("Seeded")
        compose.onNodeWithText("Seeded").performClick()
        // Waits for the chat screen, for the seeded session and for loading to end before the test
        // acts.
        waitFor { state.destination == Destination.CHAT && state.session?.id == chat.id && !state.loadingChat }
        return chat
    }

    private fun send(prompt: String) {
        // The first node that accepts text input is taken to be the composer.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput(prompt)
        // While a run is going, the button is described as "Queue message" and queues the prompt
        // instead of sending it.
        compose.onNodeWithContentDescription(if (state.transcript.running) "Queue message" else "Send message").performClick()
    }

    private fun row(id: String, role: String, text: String) = JSONObject().put("id", id).put("role", role).put("content", text)

    /**
     * Builds "word1 word2 …" up to count words, giving the long reply that stopsALongReply and
     * queuesAPromptWhileOneRuns act during.
     */
    private fun words(count: Int) = (1..count).joinToString(" ") { "word$it" }

    @Test
    fun opensASessionWithItsMessagesToolCallAndThinking() {
        val call = JSONObject().put("id", "t1").put("function", JSONObject().put("name", "read_file").put("arguments", "{}"))
        // The rows are a user prompt, an assistant turn holding only a tool call, that call's
        // result linked by tool_call_id, and a reply with reasoning.
        open(
            row("m1", "user", "read notes.md"),
            row("m2", "assistant", "").put("tool_calls", JSONArray().put(call)),
            row("m3", "tool", "Buy milk").put("tool_call_id", "t1"),
            row("m4", "assistant", "Your notes say: buy milk").put("reasoning", "Reading the notes first."),
        )
        shows("read notes.md")
        shows("Your notes say: buy milk")
        shows("Thinking")
        shows("Tool call")
    }

    @Test
    fun sendsAPromptAndShowsTheStreamedReply() {
        open()
        send("hello there agent")
        // The stand-in echoes the prompt: once as the user's message, once as the reply.
        showsTimes("hello there agent", 2)
        waitFor { !state.transcript.running }
    }

    @Test
    fun stopsALongReply() {
        val chat = open()
        send(words(150))
        // Waits until the stub has begun its reply, so the stop lands part way through it.
        waitFor { state.transcript.running && chat.turn?.reply?.isNotEmpty() == true }
        compose.onNodeWithContentDescription("Stop agent").performClick()
        waitFor { !state.transcript.running }
        // The stored reply has fewer than 150 words, so it was cut short.
        assertTrue(chat.history().last().optString("content").split(' ').size < 150)
    }

    @Test
    fun queuesAPromptWhileOneRuns() {
        open()
        send(words(150))
        // Waiting until sending is false means the composer's button now queues rather than sends.
        waitFor { state.transcript.running && !state.sending }
        send("and then this")
        shows("Queued · and then this")
        // The queued prompt is then sent and echoed, so its text appears at least twice.
        showsTimes("and then this", 2)
    }

    @Test
    fun dictationOnTheServerOpensFromTheComposer() {
        open()
        compose.onNodeWithContentDescription("Attach or use voice").performClick()
        compose.onNodeWithText("Dictate on the server").performClick()
        shows("Dictate")
    }

    @Test
    fun answersAnApprovalAndAQuestion() {
        open()
        // The stub asks for approval before running echo. "Allow once" lets it run, and the reply
        // shows the exit code and output.
        send("run echo approved")
        shows("Allow once")
        compose.onNodeWithText("Allow once").performClick()
        shows("Ran echo approved (exit 0): approved", substring = true)
        waitFor { !state.transcript.running }
        // This prompt makes the stub ask a question with choices. Picking "coffee" is echoed back
        // in the reply.
        send("tea or coffee?")
        shows("coffee")
        compose.onNodeWithText("coffee").performClick()
        shows("You answered coffee.", substring = true)
    }

    @Test
    fun attachesAPickedFileThatGoesUpWithThePrompt() {
        open()
        val file = folder.newFile("notes.txt").apply { writeText("Buy milk") }
        compose.onNodeWithContentDescription("Attach or use voice").performClick()
        compose.onNodeWithText("Add files or photos").performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // The picker's result is delivered by hand as a file Uri, as the system picker would
        // return it.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shows("notes.txt")
        send("summarize this")
        // The whole workspace is walked, and the file name is matched by its ending with its
        // content checked, since the uploaded file's path is not fixed here.
        waitFor { stub.state.workspace.walk().any { it.isFile && it.name.endsWith("notes.txt") && it.readText() == "Buy milk" } }
    }

    @Test
    fun attachesAPhotoTakenWithTheCamera() {
        open()
        compose.onNodeWithContentDescription("Attach or use voice").performClick()
        compose.onNodeWithText("Take photo").performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        val capture = activity.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        // The capture intent carries the output Uri, which the test fills with three bytes as a
        // camera would before returning RESULT_OK with no data.
        val output = IntentCompat.getParcelableExtra(capture, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        compose.activity.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        activity.receiveResult(capture, Activity.RESULT_OK, null)
        waitFor { state.attachments.singleOrNull()?.bytes?.size == 3 }
    }

    @Test
    fun loadsOlderMessages() {
        // 130 user rows are seeded. hasOlderMessages marks that the first load left some out, and
        // loading earlier brings all 130 in.
        open(*Array(130) { row("m$it", "user", "message ${it + 1}") })
        waitFor { state.hasOlderMessages }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Load earlier messages"))
        compose.onNodeWithText("Load earlier messages").performClick()
        waitFor { state.transcript.messages.size == 130 }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("message 1"))
    }

    @Test
    fun keepsADraftWhenLeavingAndComingBack() {
        open()
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("half a thought")
        // The draft is stored once typing pauses; the main looper's clock moves only when told.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // Back press is run on the UI thread and returns to the home list, where the chat is
        // opened again.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor { state.destination == Destination.HOME && !state.loading }
        compose.onNodeWithText("Seeded").performClick()
        shows("half a thought")
    }

    @Test
    fun reportsAResponse() {
        // The report stub is shared across the class through the companion, so its list is cleared
        // first.
        reports.reports.clear()
        open(row("m1", "user", "hi"), row("m2", "assistant", "A reply worth reporting"))
        shows("A reply worth reporting")
        compose.onNodeWithContentDescription("Response actions").performClick()
        compose.onNodeWithText("Report response").performClick()
        compose.onNodeWithText("Harassment").performClick()
        compose.onNodeWithText("Send report").performClick()
        shows("Thank you. The report was sent for review.")
        assertEquals("A reply worth reporting", reports.reports.single().getString("text"))
        assertEquals("harassment", reports.reports.single().getString("reason"))
    }

    private companion object {
        /**
         * Created on first use, at the start of reportsAResponse, so the endpoint property is set
         * before the report is sent.
         */
        val reports: ContentReportStub by lazy {
            ContentReportStub.start().also { System.setProperty("hermex.reportEndpoint", it.url) }
        }
    }
}
