package com.obletec.hermex.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerKind
import com.obletec.hermex.data.Session
import com.obletec.hermex.stub.AgentServerStub
import com.obletec.hermex.stub.Chat
import com.obletec.hermex.stub.ContentReportStub
import com.obletec.hermex.stub.RunningStub
import com.obletec.hermex.ui.features.HostActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The chat screen with a real view model against the agent server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostActivity).around(rule)
    @get:Rule val folders = TemporaryFolder()
    private lateinit var workspace: File
    private lateinit var stub: RunningStub
    private lateinit var vm: AppViewModel

    @Before
    fun start() {
        // The app's report sender reads the stand-in's address once, when first built.
        reports.reports.clear()
        workspace = folders.newFolder("workspace")
        stub = AgentServerStub.start(ServerKind.DIRECT, workspace)
        vm = AppViewModel(RuntimeEnvironment.getApplication())
        vm.saveServer(ServerConfig(name = "stand-in", url = stub.url))
        rule.setContent {
            val state by vm.state.collectAsState()
            ChatScreen(state, vm)
        }
        waitFor { vm.state.value.connection == "connected" }
    }

    @After
    fun stop() = stub.stop()

    // Background replies resume on the main looper, which only runs when idled.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) { ShadowLooper.idleMainLooper(); condition() }

    private fun shows(text: String, substring: Boolean = false, count: Int = 1) =
        waitFor { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size >= count }

    private fun send(prompt: String) {
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput(prompt)
        rule.onNodeWithContentDescription(if (vm.state.value.transcript.running) "Queue message" else "Send message").performClick()
    }

    private fun seed(vararg rows: JSONObject): Pair<Chat, Session> {
        val chat = stub.state.newChat("default", null, null, "Seeded")
        rows.forEach(chat::add)
        return chat to Session(chat.id)
    }

    private fun row(id: String, role: String, text: String) = JSONObject().put("id", id).put("role", role).put("content", text)

    private fun words(count: Int) = (1..count).joinToString(" ") { "word$it" }

    @Test
    fun opensASessionWithItsMessagesToolCallAndThinking() {
        val call = JSONObject().put("id", "t1").put("function", JSONObject().put("name", "read_file").put("arguments", "{}"))
        vm.openSession(seed(
            row("m1", "user", "read notes.md"),
            row("m2", "assistant", "").put("tool_calls", JSONArray().put(call)),
            row("m3", "tool", "Buy milk").put("tool_call_id", "t1"),
            row("m4", "assistant", "Your notes say: buy milk").put("reasoning", "Reading the notes first."),
        ).second)
        shows("read notes.md")
        shows("Your notes say: buy milk")
        shows("Thinking")
        shows("Tool call")
    }

    @Test
    fun sendsAPromptAndShowsTheStreamedReply() {
        vm.newChat()
        send("hello there agent")
        // The stand-in echoes the prompt: once as the user's message, once as the reply.
        shows("hello there agent", count = 2)
        waitFor { !vm.state.value.transcript.running }
    }

    @Test
    fun stopsALongReply() {
        vm.newChat()
        send(words(150))
        waitFor { vm.state.value.transcript.running && stub.state.chats.values.single().turn?.reply?.isNotEmpty() == true }
        rule.onNodeWithContentDescription("Stop agent").performClick()
        waitFor { !vm.state.value.transcript.running }
        val reply = stub.state.chats.values.single().history().last().optString("content")
        assertTrue(reply.split(' ').size < 150)
    }

    @Test
    fun queuesAPromptWhileOneRuns() {
        vm.newChat()
        send(words(150))
        waitFor { vm.state.value.transcript.running }
        send("and then this")
        shows("Queued · and then this")
        shows("and then this", count = 2)
    }

    @Test
    fun answersAnApprovalAndAQuestion() {
        vm.newChat()
        send("run echo approved")
        shows("Allow once")
        rule.onNodeWithText("Allow once").performClick()
        shows("Ran echo approved (exit 0): approved", substring = true)
        waitFor { !vm.state.value.transcript.running }
        send("tea or coffee?")
        shows("coffee")
        rule.onNodeWithText("coffee").performClick()
        shows("You answered coffee.", substring = true)
    }

    @Test
    fun attachesAPickedFileThatGoesUpWithThePrompt() {
        vm.newChat()
        val file = folders.newFile("notes.txt").apply { writeText("Buy milk") }
        rule.onNodeWithContentDescription("Attach or use voice").performClick()
        rule.onNodeWithText("Add files or photos").performClick()
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        shows("notes.txt")
        send("summarize this")
        waitFor { workspace.walk().any { it.isFile && it.name.endsWith("notes.txt") && it.readText() == "Buy milk" } }
    }

    @Test
    fun loadsOlderMessages() {
        vm.openSession(seed(*Array(130) { row("m$it", "user", "message ${it + 1}") }).second)
        waitFor { vm.state.value.hasOlderMessages }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Load earlier messages"))
        rule.onNodeWithText("Load earlier messages").performClick()
        waitFor { vm.state.value.transcript.messages.size == 130 }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("message 1"))
    }

    @Test
    fun keepsADraftWhenLeavingAndComingBack() {
        val session = seed(row("m1", "user", "first")).second
        vm.openSession(session)
        shows("first")
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextInput("half a thought")
        vm.newChat()
        waitFor { vm.state.value.draft.isEmpty() }
        vm.openSession(session)
        shows("half a thought")
    }

    @Test
    fun reportsAResponse() {
        vm.openSession(seed(row("m1", "user", "hi"), row("m2", "assistant", "A reply worth reporting")).second)
        shows("A reply worth reporting")
        rule.onNodeWithContentDescription("Response actions").performClick()
        rule.onNodeWithText("Report response").performClick()
        rule.onNodeWithText("Harassment").performClick()
        rule.onNodeWithText("Send report").performClick()
        shows("Thank you. The report was sent for review.")
        assertEquals("A reply worth reporting", reports.reports.single().getString("text"))
        assertEquals("harassment", reports.reports.single().getString("reason"))
    }

    private companion object {
        val reports: ContentReportStub by lazy {
            ContentReportStub.start().also { System.setProperty("hermex.reportEndpoint", it.url) }
        }
    }
}
