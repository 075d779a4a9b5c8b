/*
 * Drives group rooms, where several bots share one chat, through MainActivity against a direct
 * host that has two extra profiles, tea and coffee. createGroup walks from home to Settings' Group
 * rooms and creates a group holding both bots. The tests then send messages into that group and
 * follow each bot's reply or permission prompt.
 */
package com.obletec.hermex.ui.features

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obletec.hermex.ThroughMainActivity
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomsScreenTest : ThroughMainActivity() {
    @Before fun bots() {
        // These profiles are added in @Before, ahead of each test's connect(), so both bots can be
        // picked as Tea and Coffee in the new-group dialog.
        stub.state.profiles += listOf("tea", "coffee")
    }

    /**
     * Waits for at least [count] matches rather than exactly that many, so further copies of a
     * text do not fail the wait.
     */
    private fun shows(matcher: SemanticsMatcher, count: Int = 1) =
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size >= count }

    /** Connects, opens Settings' Group rooms and creates a group of both bots, which opens. */
    private fun createGroup(name: String) {
        connect()
        compose.onNodeWithContentDescription("Tools and settings").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Group rooms"))
        compose.onNodeWithText("Group rooms").performClick()
        shows(hasText("No group chats"))
        compose.onNodeWithContentDescription("New group").performClick()
        compose.onNodeWithText("Group name").performTextInput(name)
        compose.onNodeWithText("Tea").performClick()
        compose.onNodeWithText("Coffee").performClick()
        compose.onNodeWithText("Create").performClick()
        // "No messages" shows that the new group has opened.
        shows(hasText("No messages"))
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test fun aGroupOfTwoBotsAnswersAndIsRenamedAndDisbanded() {
        createGroup("Breakfast")
        send("Good morning")
        // Each bot's reply, made from the message, under its name.
        shows(hasText("Good morning"), 2)
        shows(hasText("Tea"))
        shows(hasText("Coffee"))

        compose.onNodeWithContentDescription("Group actions").performClick()
        compose.onNodeWithText("Rename group").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Lunch")
        // The dialog's Rename is matched inside the dialog, apart from any Rename text behind it.
        compose.onNode(hasText("Rename") and hasAnyAncestor(isDialog())).performClick()
        shows(hasText("Lunch"))

        compose.onNodeWithContentDescription("Group actions").performClick()
        compose.onNodeWithText("Disband group").performClick()
        compose.onNodeWithText("Disband").performClick()
        shows(hasText("No group chats"))
    }

    /** Answers the prompt on screen with [choice] and waits until its card has gone. */
    private fun answer(choice: String) {
        // Waits for an enabled button, because a choice may be on screen before it accepts clicks.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(choice) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // With two bots, two prompts can offer the same choice, so the first one is taken and its
        // semantics id is kept.
        val button = compose.onAllNodes(hasText(choice))[0]
        val id = button.fetchSemanticsNode().id
        button.performClick()
        // The wait ends once no node with that id still carries the text, so the other bot's
        // prompt, whose button has a different id, does not hold it.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText(choice)).fetchSemanticsNodes().none { it.id == id } }
    }

    @Test fun eachBotsPromptIsAnsweredAndTheBotActsOnTheAnswer() {
        createGroup("Chores")
        send("run echo done")
        // Both bots ask before running the command: one is allowed and runs it, the other is denied.
        answer("Allow once")
        // The allowed bot's reply quotes the command, its exit code and its output; substring
        // matching ignores any text around that.
        shows(hasText("Ran echo done (exit 0): done", substring = true))
        answer("Deny")
        shows(hasText("Did not run echo done: deny.", substring = true))
    }
}
