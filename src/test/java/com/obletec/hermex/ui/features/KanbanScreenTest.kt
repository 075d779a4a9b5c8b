package com.obletec.hermex.ui.features

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerKind
import com.obletec.hermex.stub.AgentServerStub
import com.obletec.hermex.stub.RunningStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KanbanScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostActivity).around(compose)
    @get:Rule val folder = TemporaryFolder()
    private lateinit var stub: RunningStub
    private lateinit var client: HermesClient
    /** The test's own connection, so that its blocking calls never wait on the screen's. */
    private lateinit var setup: HermesClient

    private fun start(kind: ServerKind = ServerKind.DIRECT) {
        stub = AgentServerStub.start(kind, folder.newFolder())
        client = HermesClient(ServerConfig(name = "stand-in", url = stub.url, kind = kind))
        setup = HermesClient(ServerConfig(name = "stand-in", url = stub.url, kind = kind))
    }

    @After fun stop() {
        client.close()
        setup.close()
        stub.stop()
    }

    private fun shows(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun aNewCardMovesToDoneAndTakesAComment() {
        start()
        compose.setContent { KanbanScreen(client, "default") {} }
        shows("Todo · 0")
        compose.onNodeWithContentDescription("New Card").performClick()
        compose.onNodeWithText("Title").performTextInput("Fix the sink")
        compose.onNodeWithText("Save").performClick()
        shows("Todo · 1")
        compose.onNodeWithText("Fix the sink").performClick()
        compose.onNodeWithText("done").performClick()
        compose.onNodeWithText("Move").performClick()
        shows("Done · 1")
        compose.onNodeWithText("Add a comment").performScrollTo().performTextInput("Washer replaced")
        compose.onNodeWithText("Post comment").performScrollTo().performClick()
        shows("user: Washer replaced")
        shows("1 comments")
    }

    @Test fun aDryRunDispatchReportsWithoutMovingCards() {
        start()
        runBlocking { setup.request("POST", "/api/plugins/kanban/tasks", body = body("title" to "Water the plants", "assignee" to "default")) }
        compose.setContent { KanbanScreen(client, "default") {} }
        shows("Todo · 1")
        compose.onNodeWithText("Preview").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("spawned: 1", substring = true) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("promoted: 1", substring = true).assertExists()
        compose.onNodeWithText("Done").performClick()
        shows("Todo · 1")
    }

    @Test fun aLegacyHostBlocksAndUnblocksACard() {
        start(ServerKind.WEBUI)
        runBlocking { setup.request("POST", "/api/kanban/tasks", body = body("title" to "Fix the sink")) }
        compose.setContent { KanbanScreen(client, "default") {} }
        shows("Todo · 1")
        compose.onNodeWithText("Fix the sink").performClick()
        compose.onNodeWithText("blocked").performClick()
        compose.onNodeWithText("Move").performClick()
        shows("Blocked · 1")
        compose.onNodeWithText("ready").performClick()
        compose.onNodeWithText("Move").performClick()
        shows("Ready · 1")
    }
}
