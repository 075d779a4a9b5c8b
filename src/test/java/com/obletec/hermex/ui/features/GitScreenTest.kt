package com.obletec.hermex.ui.features

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerKind
import com.obletec.hermex.stub.AgentServerStub
import com.obletec.hermex.stub.RunningStub
import java.io.File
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
class GitScreenTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(HostActivity).around(rule)
    @get:Rule val folders = TemporaryFolder()
    private lateinit var repository: File
    private lateinit var stub: RunningStub

    @Before
    fun start() {
        repository = folders.newFolder("workspace")
        git("init", "-q", "-b", "main")
        File(repository, "a.txt").writeText("one\n")
        git("add", "a.txt")
        git("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "-m", "first")
        File(repository, "a.txt").writeText("two\n")
        stub = AgentServerStub.start(ServerKind.DIRECT, repository)
        rule.setContent { GitScreen(HermesClient(ServerConfig(name = "stand-in", url = stub.url)), "default", repository.path, {}) }
    }

    @After
    fun stop() = stub.stop()

    private fun git(vararg args: String): String =
        ProcessBuilder(listOf("git", "-C", repository.path) + args).start().let { it.inputStream.bufferedReader().readText().also { _ -> it.waitFor() } }

    private fun waitFor(text: String, shown: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == shown }

    @Test
    fun stagesAndCommitsAChangeWhichLeavesTheStatus() {
        waitFor("Stage")
        rule.onNodeWithText("Stage").performClick()
        waitFor("Commit staged")
        rule.onNodeWithText("Commit staged").performClick()
        rule.onNodeWithText("Commit message").performTextInput("Second")
        rule.onNodeWithText("Commit").performClick()
        waitFor("a.txt", shown = false)
        assertEquals("Second", git("log", "-1", "--format=%s").trim())
    }

    @Test
    fun discardsAChange() {
        waitFor("Discard")
        rule.onNodeWithText("Discard").performClick()
        rule.onNode(hasText("Discard") and hasAnyAncestor(isDialog())).performClick()
        waitFor("a.txt", shown = false)
        assertEquals("one\n", File(repository, "a.txt").readText())
    }
}
