/*
 * Walks from home's tools menu into Settings sections and checks both the screen and what the host
 * stored. The direct host's profile home for "default" is read and written as plain files. Tests
 * seed skills, memories and .env there, and compare those files after the app saves. A second
 * class repeats a memory save on a WEBUI host.
 */
package com.obletec.hermex.ui.features

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.obletec.hermex.ThroughMainActivity
import com.obletec.hermex.data.ServerKind
import com.obletec.hermex.stub.home
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opens a section of Settings from the home screen's menu, as a user does. */
private fun ThroughMainActivity.openSettings(section: String) {
    compose.onNodeWithContentDescription("Tools and settings").performClick()
    compose.onNodeWithText("Settings").performClick()
    // The list is scrolled to the section first, since a section lower down may not be composed
    // until it is scrolled to.
    compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(section))
    compose.onNodeWithText(section).performClick()
}

/** Connects, opens a memory document from Settings and types [text] into it. */
private fun ThroughMainActivity.editMemory(document: String, text: String) {
    connect()
    openSettings("Memory & soul")
    shows(document)
    compose.onNodeWithText(document).performClick()
    compose.onNodeWithText("Content").performTextInput(text)
}

private fun ThroughMainActivity.gone(text: String) =
    compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isEmpty() }

/** The screens that Settings' sections open, through the app against the stand-in, direct host. */
@RunWith(RobolectricTestRunner::class)
class SettingsFeatureScreensTest : ThroughMainActivity() {
    /**
     * As a getter, it asks the stub's state for the default profile's home on every read.
     */
    private val home get() = stub.state.home("default")

    @Test
    fun skillIsDisabled() {
        // The front matter's description is what the Skills list shows, which is why "Keeps notes"
        // is waited for next.
        File(home, "skills/notes/SKILL.md").apply { parentFile.mkdirs() }.writeText("---\ndescription: Keeps notes\n---\nWrite notes.")
        connect()
        openSettings("Skills")
        shows("Keeps notes")
        compose.onNode(isToggleable()).performClick()
        // The switch shows the host's list, so it turns off once the host has the skill disabled.
        compose.waitUntil(10_000) { runCatching { compose.onNode(isToggleable()).assertIsOff() }.isSuccess }
    }

    @Test
    fun memoryDocumentIsSavedAndReadBack() {
        editMemory("About you", "Prefers short answers.")
        compose.onNodeWithText("Save").performClick()
        gone("Content")
        shows("Prefers short answers.")
        // The app's "About you" document lands in memories/USER.md under the profile home.
        assertEquals("Prefers short answers.", File(home, "memories/USER.md").readText())
    }

    @Test
    fun memoryDocumentChangedOnTheHostKeepsTheDraftUntilReloaded() {
        editMemory("About you", "My draft.")
        File(home, "memories").mkdirs()
        // The host's copy changes after the draft is typed, so the save meets a newer version and
        // must be refused.
        File(home, "memories/USER.md").writeText("Written elsewhere.")
        compose.onNodeWithText("Save").performClick()
        shows("This document changed on the host. Your draft is preserved. Reload the server version before saving.")
        assertEquals("Written elsewhere.", File(home, "memories/USER.md").readText())
        compose.onNodeWithText("Reload server version (discard draft)").performScrollTo().performClick()
        gone("Reload server version (discard draft)")
        shows("Written elsewhere.")
    }

    // Settings' Models section lists the host's catalog; a model is chosen in a chat's model sheet.
    @Test
    fun modelIsChosen() {
        val chat = stub.state.newChat("default", null, null, "Tea plans").apply {
            add(JSONObject().put("role", "user").put("content", "Which tea?"))
            // The chat starts on another model, so choosing echo-1 is a real change.
            model = "older-1"
        }
        connect()
        openSettings("Models")
        shows("echo-1")
        compose.onNodeWithContentDescription("Back").performClick()
        shows("Tea plans")
        compose.onNodeWithText("Tea plans").performClick()
        compose.onNodeWithContentDescription("Chat actions").performClick()
        compose.onNodeWithText("Other model…").performScrollTo().performClick()
        shows("echo-1")
        compose.onNodeWithText("echo-1").performClick()
        // Both sides must agree: the stub's chat record and the app's current session.
        compose.waitUntil(10_000) { chat.model == "echo-1" && state.session?.model == "echo-1" }
    }

    @Test
    fun environmentKeyIsAddedAndRemoved() {
        connect()
        openSettings("API keys")
        shows("Search providers and keys")
        compose.onNodeWithContentDescription("Add environment key").performClick()
        compose.onNodeWithText("Variable name").performTextInput("SEARCH_TOKEN")
        compose.onNodeWithText("New value").performTextInput("abc123")
        compose.onNodeWithText("Save").performClick()
        shows("«redacted:6 characters»")
        // The file holds the value in plain form, while the screen shows only its length: "abc123"
        // has six characters.
        assertEquals("SEARCH_TOKEN=abc123\n", File(home, ".env").readText())
        compose.onNodeWithText("SEARCH_TOKEN").performClick()
        compose.onNodeWithText("Remove key").performClick()
        gone("SEARCH_TOKEN")
        // Removing the only key leaves an empty file; readText would throw if the file were gone.
        assertEquals("", File(home, ".env").readText())
    }

    @Test
    fun usageIsShownAfterASessionRan() {
        stub.state.newChat("default", null, null, "Counting").apply {
            add(JSONObject().put("role", "user").put("content", "count these four words"))
            add(JSONObject().put("role", "assistant").put("content", "that makes four words"))
        }
        connect()
        openSettings("Usage")
        shows("echo-1")
        compose.onNodeWithText("All sessions").assertExists()
        // The seeded four-word user and assistant messages count as 4 input and 4 output tokens,
        // and exactly two nodes must show that line.
        assertEquals(2, compose.onAllNodes(hasText("1 session · 4 input and 4 output tokens")).fetchSemanticsNodes().size)
    }

    @Test
    fun pluginIsDisabled() {
        connect()
        openSettings("Plugins")
        shows("No plugins")
        compose.onNodeWithContentDescription("Install plugin").performClick()
        compose.onNodeWithText("Hub slug or Git URL").performTextInput("https://example.org/ann/notify.git")
        compose.onNodeWithText("Install and enable").performClick()
        // The installed plugin is expected under the name "notify", the repository's name.
        shows("notify")
        compose.onNodeWithContentDescription("Disable plugin").performClick()
        compose.onNodeWithText("Disable").performClick()
        shows("notify disabled on the host.")
        gone("Disable plugin")
    }

    @Test
    fun pluginsRefreshedWhileLoadingKeepLoadingUntilTheirOwnCatalog() {
        // refreshWhileLoading holds the plugins hub answers: "No plugins" must not show until the
        // refresh's own answer is released, and then it must.
        refreshWhileLoading("/api/dashboard/plugins/hub", hasText("No plugins")) { connect(); openSettings("Plugins") }
        shows("No plugins")
    }
}

/** The legacy host's branch of the memory screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsFeatureScreensOnALegacyHostTest : ThroughMainActivity(ServerKind.WEBUI) {
    @Test
    fun legacyHostSavesAMemoryDocument() {
        editMemory("Soul", "Calm and brief.")
        compose.onNodeWithText("Save").performClick()
        gone("Content")
        // On the legacy host, the Soul document is SOUL.md directly in the profile home, not under
        // memories.
        assertEquals("Calm and brief.", File(stub.state.home("default"), "SOUL.md").readText())
    }
}
