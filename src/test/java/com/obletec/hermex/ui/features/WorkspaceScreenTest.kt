package com.obletec.hermex.ui.features

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerKind
import com.obletec.hermex.stub.AgentServerStub
import com.obletec.hermex.stub.RunningStub
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkspaceScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostActivity).around(rule)
    @get:Rule val folders = TemporaryFolder()
    private lateinit var workspace: File
    private lateinit var stub: RunningStub

    @Before
    fun start() {
        workspace = folders.newFolder("workspace")
        stub = AgentServerStub.start(ServerKind.DIRECT, workspace)
    }

    @After
    fun stop() = stub.stop()

    private fun show() = rule.setContent { WorkspaceScreen(HermesClient(ServerConfig(name = "stand-in", url = stub.url)), "default", {}) }

    private fun open(text: String) {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).performClick()
    }

    @Test
    fun browsesIntoAFolderAndPreviewsATextFile() {
        File(workspace, "notes").mkdirs()
        File(workspace, "notes/todo.md").writeText("Buy milk")
        show()
        open("notes")
        open("todo.md")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Buy milk").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun refusesALinkOutsideTheWorkspace() {
        Files.createSymbolicLink(File(workspace, "escape").toPath(), folders.newFolder("outside").toPath())
        show()
        open("escape")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("This link points outside the session's workspace.").fetchSemanticsNodes().isNotEmpty() }
    }
}
