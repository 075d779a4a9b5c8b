package com.obletec.hermex.ui.features

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerKind
import com.obletec.hermex.stub.AgentServerStub
import com.obletec.hermex.stub.RunningStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BotsScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostActivity).around(compose)
    @get:Rule val folder = TemporaryFolder()
    private lateinit var stub: RunningStub
    private lateinit var client: HermesClient

    @Before fun start() {
        stub = AgentServerStub.start(ServerKind.DIRECT, folder.newFolder())
        client = HermesClient(ServerConfig(name = "stand-in", url = stub.url))
    }

    @After fun stop() {
        client.close()
        stub.stop()
    }

    private fun shows(matcher: SemanticsMatcher, count: Int = 1) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size == count }

    private fun onCard(action: String, bot: String) = compose.onNode(hasText(action) and hasAnyAncestor(hasText(bot)))

    private fun botChats(profile: String) = runBlocking {
        rows(client.call("session.list", body("profile" to profile, "title" to "Bot Chat", "include_hidden" to true)), "sessions")
    }

    @Test fun aBotIsCreatedRenamedOpenedAndDeleted() {
        var opened = ""
        compose.setContent { BotsManageScreen(client, {}) { opened = it } }
        shows(hasText("Default"))
        compose.onNodeWithText("New bot").performClick()
        compose.onNodeWithText("Name").performTextInput("Tea Bot")
        compose.onNodeWithText("Create").performClick()
        shows(hasText("Default"))
        compose.onNodeWithText("Search bots").performTextInput("tea")
        shows(hasText("tea-bot"))
        assertEquals(1, botChats("tea-bot").size)

        onCard("Rename", "tea-bot").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("green-bot")
        compose.onNode(hasText("Rename") and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText("Search bots") and hasSetTextAction()).performTextReplacement("green")
        shows(hasText("green-bot"))
        onCard("Open", "green-bot").performClick()
        assertEquals("green-bot", opened)
        assertEquals(1, botChats("green-bot").size)
        onCard("Section", "green-bot").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Drinks")
        compose.onNodeWithText("Move").performClick()
        shows(hasText("Drinks"))

        onCard("Remove", "green-bot").performClick()
        compose.onNodeWithText("Delete bot").performClick()
        shows(hasText("green-bot"), 0)
    }
}
