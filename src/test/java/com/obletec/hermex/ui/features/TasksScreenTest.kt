package com.obletec.hermex.ui.features

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerKind
import com.obletec.hermex.stub.AgentServerStub
import com.obletec.hermex.stub.RunningStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TasksScreenTest {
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

    private fun shows(text: String, inDialog: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodes(if (inDialog) hasText(text) and hasAnyAncestor(isDialog()) else hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun aCreatedTaskRunsAndItsRunShowsInItsHistory() {
        start()
        compose.setContent { TasksScreen(client, "default") {} }
        shows("Tasks are scheduled jobs that can deliver saved output.")
        compose.onNodeWithContentDescription("New Task").performClick()
        compose.onNodeWithText("Name (optional)").performTextInput("Tea")
        compose.onNodeWithText("Prompt").performTextInput("Write a haiku about tea")
        compose.onNodeWithText("Schedule").performTextInput("0 9 * * *")
        compose.onNodeWithText("Save").performClick()
        shows("default")
        compose.onNodeWithText("Run now").performClick()
        compose.onNode(hasText("Run now") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(30_000) { runBlocking { setup.request("GET", "/api/cron/jobs") as JSONObject }.getJSONArray("jobs").getJSONObject(0).optString("last_status") == "ok" }
        compose.onNodeWithContentDescription("Refresh").performClick()
        shows("default · Last run: ok")
        compose.onNodeWithText("History").performClick()
        shows("View output", inDialog = true)
        compose.onNodeWithText("View output").performClick()
        shows("Write a haiku about tea", inDialog = true)
    }

    @Test fun aTaskPausesAndResumes() {
        start()
        runBlocking { setup.request("POST", "/api/cron/jobs", mapOf("profile" to "default"), body("name" to "Tea", "prompt" to "Brew tea", "schedule" to "30m")) }
        compose.setContent { TasksScreen(client, "default") {} }
        shows("Active")
        compose.onNodeWithText("Pause").performClick()
        shows("Paused")
        compose.onNodeWithText("Resume").performClick()
        shows("Active")
        compose.onNodeWithText("Pause").assertExists()
    }

    @Test fun aLegacyHostKeepsARunsOutputUnderItsFileName() {
        start(ServerKind.WEBUI)
        runBlocking { setup.request("POST", "/api/crons/create", body = body("name" to "Tea", "prompt" to "Steep green tea", "schedule" to "0 9 * * *")) }
        compose.setContent { TasksScreen(client, "default") {} }
        shows("default")
        compose.onNodeWithText("Run now").performClick()
        compose.onNode(hasText("Run now") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(30_000) { runBlocking { setup.request("GET", "/api/crons") as JSONObject }.getJSONArray("jobs").getJSONObject(0).optString("last_status") == "ok" }
        compose.onNodeWithText("History").performClick()
        shows("run-2.md", inDialog = true)
        compose.onNodeWithText("View output").performClick()
        shows("Steep green tea", inDialog = true)
    }
}
