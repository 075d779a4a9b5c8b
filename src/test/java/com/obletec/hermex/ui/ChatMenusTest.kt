package com.obletec.hermex.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.Destination
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerKind
import com.obletec.hermex.data.Session
import com.obletec.hermex.stub.AgentServerStub
import com.obletec.hermex.stub.Chat
import com.obletec.hermex.stub.RunningStub
import com.obletec.hermex.ui.features.HostActivity
import java.io.File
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

/** The chat's top menu and sheets, with a real view model against the agent server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatMenusTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostActivity).around(rule)
    @get:Rule val folders = TemporaryFolder()
    private lateinit var workspace: File
    private lateinit var stub: RunningStub
    private lateinit var vm: AppViewModel
    private lateinit var chat: Chat

    @Before
    fun start() {
        workspace = folders.newFolder("workspace")
        stub = AgentServerStub.start(ServerKind.DIRECT, workspace)
        vm = AppViewModel(RuntimeEnvironment.getApplication())
        vm.saveServer(ServerConfig(name = "stand-in", url = stub.url))
        rule.setContent {
            val state by vm.state.collectAsState()
            ChatScreen(state, vm)
        }
        waitFor { vm.state.value.connection == "connected" }
        chat = stub.state.newChat("default", null, null, "Seeded")
        chat.add(JSONObject().put("id", "m1").put("role", "user").put("content", "hi"))
        chat.add(JSONObject().put("id", "m2").put("role", "assistant").put("content", "Saved it as MEDIA:notes.md"))
        chat.model = "older-1"
        vm.openSession(Session(chat.id))
        shows("Saved it as MEDIA:notes.md")
    }

    @After
    fun stop() = stub.stop()

    // Background replies resume on the main looper, which only runs when idled.
    private fun waitFor(condition: () -> Boolean) = rule.waitUntil(30_000) { ShadowLooper.idleMainLooper(); condition() }

    private fun shows(text: String) = waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun menu(item: String) {
        rule.onNodeWithContentDescription("Chat actions").performClick()
        shows(item)
        rule.onNodeWithText(item).performScrollTo().performClick()
        rule.waitForIdle()
    }

    @Test
    fun renamesTheChat() {
        menu("Rename session")
        shows("Rename chat")
        rule.onNode(hasSetTextAction() and hasText("Seeded")).performTextReplacement("Garden plans")
        rule.onNodeWithText("Rename").performClick()
        waitFor { chat.title == "Garden plans" }
        waitFor { vm.state.value.session?.title == "Garden plans" }
    }

    @Test
    fun pinsThenUnpins() {
        menu("Pin to top")
        waitFor { chat.pinned && vm.state.value.session?.pinned == true }
        menu("Unpin")
        waitFor { !chat.pinned }
    }

    @Test
    fun archives() {
        menu("Archive")
        waitFor { chat.archived }
    }

    @Test
    fun deletesAfterTheConfirmDialog() {
        menu("Delete")
        shows("Delete chat?")
        assertTrue(stub.state.chats.containsKey(chat.id))
        rule.onNodeWithText("Delete").performClick()
        waitFor { !stub.state.chats.containsKey(chat.id) && vm.state.value.destination == Destination.HOME }
    }

    @Test
    fun forksAndOpensTheFork() {
        menu("Fork")
        waitFor { stub.state.chats.size == 2 && vm.state.value.session?.id.let { it != null && it != chat.id } }
        shows("Saved it as MEDIA:notes.md")
    }

    @Test
    fun exportsTheConversationAsMarkdownThroughTheShareSheet() {
        menu("Export as…")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(rule.activity.packageName + ".files", uri.authority)
        val markdown = File(rule.activity.cacheDir, "exports").listFiles()!!.single().readText()
        assertEquals("### User\n\nhi\n\n---\n\n### Assistant\n\nSaved it as MEDIA:notes.md", markdown)
    }

    @Test
    fun changesTheModelFromTheModelSheet() {
        menu("Other model…")
        shows("echo-1")
        rule.onNodeWithText("echo-1").performClick()
        waitFor { chat.model == "echo-1" && vm.state.value.session?.model == "echo-1" }
    }

    @Test
    fun changesTheReasoningEffort() {
        menu("Runtime controls")
        shows("Reasoning effort")
        rule.onNodeWithText("medium").performClick()
        shows("high")
        rule.onNodeWithText("high").performClick()
        waitFor { chat.config["reasoning"] == "high" }
    }

    @Test
    fun movesTheChatToAProject() {
        val garden = folders.newFolder("garden")
        val project = stub.state.newProject("Garden", garden.path)
        menu("Move to folder")
        shows(garden.path)
        rule.onNodeWithText(garden.path).performClick()
        rule.onNodeWithText("Move").performClick()
        waitFor { chat.cwd == garden.path }
        assertEquals(listOf(chat), stub.state.projectGroups("default", true)[project])
    }

    @Test
    fun previewsAReferencedFile() {
        File(workspace, "notes.md").writeText("Buy milk")
        rule.onNodeWithText("notes.md").performClick()
        shows("Buy milk")
    }
}
