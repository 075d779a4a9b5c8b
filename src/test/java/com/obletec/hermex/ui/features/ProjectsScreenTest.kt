package com.obletec.hermex.ui.features

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerKind
import com.obletec.hermex.data.Session
import com.obletec.hermex.stub.AgentServerStub
import com.obletec.hermex.stub.RunningStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProjectsScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostActivity).around(compose)
    @get:Rule val folder = TemporaryFolder()
    private lateinit var stub: RunningStub
    private lateinit var client: HermesClient
    private val opened = mutableListOf<Session>()

    private fun start(kind: ServerKind) {
        stub = AgentServerStub.start(kind, folder.newFolder())
        client = HermesClient(ServerConfig(name = "stand-in", url = stub.url, kind = kind))
    }

    private fun show() = compose.setContent { ProjectsScreen(client, "default", {}) { opened += it } }

    @After fun stop() {
        client.close()
        stub.stop()
    }

    /** Waits for the text on the screen itself, a dialog (and the text typed there) left out. */
    private fun shows(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text) and !hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun createsAProjectInAFolderOfTheHost() {
        start(ServerKind.DIRECT)
        show()
        shows("No projects yet")
        compose.onNodeWithContentDescription("Create project").performClick()
        compose.onNodeWithText("Name").performTextInput("Launch")
        compose.onNodeWithText("Folder on your host").performTextInput(stub.state.workspace.path)
        compose.onNodeWithText("Create").performClick()
        shows("Launch")
        assertEquals(stub.state.workspace.path, stub.state.projectFolders.values.single())
    }

    @Test fun renamesAProject() {
        start(ServerKind.WEBUI)
        val id = stub.state.newProject("Launch", null)
        show()
        shows("Launch")
        compose.onNodeWithText("Edit").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Roadmap")
        compose.onNodeWithText("Save").performClick()
        shows("Roadmap")
        assertEquals("Roadmap", stub.state.projects[id])
    }

    @Test fun opensASessionMovedIntoTheProject() {
        start(ServerKind.WEBUI)
        val id = stub.state.newProject("Launch", null)
        val chat = stub.state.newChat("default", null, null, "Plan the launch")
        runBlocking { client.request("POST", "/api/session/move", body = body("session_id" to chat.id, "project_id" to id)) }
        show()
        shows("Launch")
        compose.onNodeWithText("Launch").performClick()
        shows("Plan the launch")
        compose.onNodeWithText("Plan the launch").performClick()
        assertEquals(chat.id, opened.single().id)
    }

    @Test fun deletesAnOpenProjectAfterConfirming() {
        start(ServerKind.DIRECT)
        stub.state.newProject("Launch", folder.newFolder("launch").path)
        show()
        shows("Launch")
        compose.onNodeWithText("Launch").performClick()
        shows("No sessions in this project")
        compose.onNodeWithText("Delete").performClick()
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        shows("No projects yet")
        assertTrue(stub.state.projects.isEmpty())
    }
}
