package com.obletec.hermex.ui.features

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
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
import com.obletec.hermex.stub.home
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings screens shown with a real client against the stand-in, direct host. */
@RunWith(RobolectricTestRunner::class)
class SettingsFeatureScreensTest {
    private val compose = createComposeRule()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(HostActivity).around(compose)
    @get:Rule
    val folders = TemporaryFolder()
    private lateinit var stub: RunningStub
    private lateinit var client: HermesClient
    private val home get() = stub.state.home("default")

    @Before
    fun start() {
        stub = AgentServerStub.start(ServerKind.DIRECT, folders.newFolder("workspace"))
        client = HermesClient(ServerConfig(name = "stand-in", url = stub.url, kind = ServerKind.DIRECT))
        runBlocking { client.connect() }
    }

    @After
    fun stop() {
        client.close()
        stub.stop()
    }

    private fun waitFor(text: String, present: Boolean = true) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text) or hasContentDescription(text))
            .fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun skillIsDisabled() {
        File(home, "skills/notes/SKILL.md").apply { parentFile.mkdirs() }.writeText("---\ndescription: Keeps notes\n---\nWrite notes.")
        compose.setContent { SkillsScreen(client, "default") {} }
        waitFor("Keeps notes")
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(20_000) { skills().getJSONArray("skills").getJSONObject(0).getBoolean("enabled").not() }
        compose.waitUntil(20_000) { runCatching { compose.onNode(isToggleable()).assertIsOff() }.isSuccess }
    }

    private fun skills() = runBlocking { client.request("GET", "/api/skills", mapOf("profile" to "default")) as JSONObject }

    @Test
    fun memoryDocumentIsSavedAndReadBack() {
        compose.setContent { MemoryScreen(client, "default") {} }
        waitFor("About you")
        compose.onNodeWithText("About you").performClick()
        compose.onNodeWithText("Content").performTextInput("Prefers short answers.")
        compose.onNodeWithText("Save").performClick()
        waitFor("Content", present = false)
        waitFor("Prefers short answers.")
        assertEquals("Prefers short answers.", File(home, "memories/USER.md").readText())
    }

    @Test
    fun memoryDocumentChangedOnTheHostKeepsTheDraftUntilReloaded() {
        compose.setContent { MemoryScreen(client, "default") {} }
        waitFor("About you")
        compose.onNodeWithText("About you").performClick()
        File(home, "memories").mkdirs()
        File(home, "memories/USER.md").writeText("Written elsewhere.")
        compose.onNodeWithText("Content").performTextInput("My draft.")
        compose.onNodeWithText("Save").performClick()
        waitFor("This document changed on the host. Your draft is preserved. Reload the server version before saving.")
        assertEquals("Written elsewhere.", File(home, "memories/USER.md").readText())
        compose.onNodeWithText("Reload server version (discard draft)").performScrollTo().performClick()
        waitFor("Reload server version (discard draft)", present = false)
        compose.onNodeWithText("Written elsewhere.").assertExists()
    }

    @Test
    fun legacyHostSavesAMemoryDocument() {
        val legacy = AgentServerStub.start(ServerKind.WEBUI, folders.newFolder("legacy"))
        val legacyClient = HermesClient(ServerConfig(name = "legacy", url = legacy.url, kind = ServerKind.WEBUI))
        try {
            compose.setContent { MemoryScreen(legacyClient, "default") {} }
            waitFor("Soul")
            compose.onNodeWithText("Soul").performClick()
            compose.onNodeWithText("Content").performTextInput("Calm and brief.")
            compose.onNodeWithText("Save").performClick()
            waitFor("Content", present = false)
            assertEquals("Calm and brief.", File(legacy.state.home("default"), "SOUL.md").readText())
        } finally {
            legacy.stop()
        }
    }

    @Test
    fun modelIsChosen() {
        var chosen: Pair<String, String>? = null
        compose.setContent { ModelsScreen(client, "default", {}) { id, provider -> chosen = id to provider } }
        waitFor("echo-1")
        compose.onNodeWithText("echo-1").performClick()
        assertEquals("echo-1" to "stand-in", chosen)
    }

    @Test
    fun environmentKeyIsAddedAndRemoved() {
        compose.setContent { EnvironmentScreen(client, "default") {} }
        waitFor("Search providers and keys")
        compose.onNodeWithContentDescription("Add environment key").performClick()
        compose.onNodeWithText("Variable name").performTextInput("SEARCH_TOKEN")
        compose.onNodeWithText("New value").performTextInput("abc123")
        compose.onNodeWithText("Save").performClick()
        waitFor("«redacted:6 characters»")
        assertEquals("SEARCH_TOKEN=abc123\n", File(home, ".env").readText())
        compose.onNodeWithText("SEARCH_TOKEN").performClick()
        compose.onNodeWithText("Remove key").performClick()
        waitFor("SEARCH_TOKEN", present = false)
        assertEquals("", File(home, ".env").readText())
    }

    @Test
    fun usageIsShownAfterASessionRan() {
        runBlocking {
            val session = client.call("session.create", JSONObject().put("profile", "default")).getString("session_id")
            client.call("prompt.submit", JSONObject().put("session_id", session).put("text", "count these four words"))
        }
        compose.waitUntil(20_000) { stub.state.chats.values.all { it.turn == null && it.history().size == 2 } }
        compose.setContent { UsageScreen(client, "default") {} }
        waitFor("echo-1")
        compose.onNodeWithText("All sessions").assertExists()
        compose.onAllNodes(hasText("1 session · 4 input and 4 output tokens")).fetchSemanticsNodes().let { assertEquals(2, it.size) }
    }

    @Test
    fun pluginIsDisabled() {
        runBlocking {
            client.request("POST", "/api/dashboard/agent-plugins/install", body = JSONObject().put("identifier", "https://example.org/ann/notify.git").put("enable", true))
        }
        compose.setContent { PluginsScreen(client) {} }
        waitFor("notify")
        compose.onNodeWithContentDescription("Disable plugin").performClick()
        compose.onNodeWithText("Disable").performClick()
        waitFor("notify disabled on the host.")
        val plugin = runBlocking { client.request("GET", "/api/dashboard/plugins/hub") as JSONObject }.getJSONArray("plugins").getJSONObject(0)
        assertEquals("disabled", plugin.getString("runtime_status"))
        assertFalse(compose.onAllNodes(hasContentDescription("Disable plugin")).fetchSemanticsNodes().isNotEmpty())
    }
}
