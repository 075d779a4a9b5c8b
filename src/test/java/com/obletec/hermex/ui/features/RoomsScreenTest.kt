package com.obletec.hermex.ui.features

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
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
import com.obletec.hermex.stub.AgentServerStub
import com.obletec.hermex.stub.RunningStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomsScreenTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostActivity).around(compose)
    @get:Rule val folder = TemporaryFolder()
    private lateinit var stub: RunningStub
    private lateinit var client: HermesClient

    @Before fun start() {
        stub = AgentServerStub.start(ServerKind.DIRECT, folder.newFolder())
        client = HermesClient(ServerConfig(name = "stand-in", url = stub.url))
        runBlocking {
            client.call("profiles.create", body("name" to "tea"))
            client.call("profiles.create", body("name" to "coffee"))
        }
    }

    @After fun stop() {
        client.close()
        stub.stop()
    }

    private fun shows(matcher: SemanticsMatcher, count: Int = 1) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size >= count }

    @Test fun aGroupOfTwoBotsAnswersAndIsRenamedAndDisbanded() {
        compose.setContent { RoomsScreen(client) {} }
        shows(hasText("No group chats"))
        compose.waitUntil(15_000) {
            compose.onNodeWithContentDescription("New group").performClick()
            compose.onAllNodes(hasText("Group name")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Group name").performTextInput("Breakfast")
        compose.onNodeWithText("Tea").performClick()
        compose.onNodeWithText("Coffee").performClick()
        compose.onNodeWithText("Create").performClick()
        shows(hasText("No messages"))

        compose.onNode(hasSetTextAction()).performTextInput("Good morning")
        compose.onNodeWithContentDescription("Send").performClick()
        // Each bot's reply, made from the message, under its name.
        shows(hasText("Good morning"), 2)
        shows(hasText("Tea"))
        shows(hasText("Coffee"))

        compose.onNodeWithContentDescription("Group actions").performClick()
        compose.onNodeWithText("Rename group").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Lunch")
        compose.onNode(hasText("Rename") and hasAnyAncestor(isDialog())).performClick()
        shows(hasText("Lunch"))

        compose.onNodeWithContentDescription("Group actions").performClick()
        compose.onNodeWithText("Disband group").performClick()
        compose.onNodeWithText("Disband").performClick()
        shows(hasText("No group chats"))
    }
}
