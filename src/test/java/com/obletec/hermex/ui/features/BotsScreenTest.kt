/*
 * Drives the bots manager through MainActivity under Robolectric, reaching it from home's tools
 * menu and Settings. Tests act on one bot's card by a button's text under the bot's name, then
 * wait up to 30 seconds for the list to show an expected number of matching nodes.
 */
package com.obletec.hermex.ui.features

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obletec.hermex.Destination
import com.obletec.hermex.ThroughMainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BotsScreenTest : ThroughMainActivity() {
    /**
     * Waits for exactly [count] matches, so a count of 0 waits for the text to disappear;
     * waitUntil fails the test once its timeout passes.
     */
    private fun count(matcher: SemanticsMatcher, count: Int) =
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size == count }

    /** A button of a bot's card, with the list scrolled to it. */
    private fun onCard(action: String, bot: String) = (hasText(action) and hasAnyAncestor(hasText(bot))).let { button ->
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(button)
        // Scrolling first matters if the list composes only the cards in view, since onNode would
        // otherwise find nothing to click.
        compose.onNode(button)
    }

    /** Home's tools menu, then Settings' Manage bots. */
    private fun openBots() {
        compose.onNodeWithContentDescription("Tools and settings").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Manage bots"))
        compose.onNodeWithText("Manage bots").performClick()
        // The single Default entry marks the list as loaded before the caller acts on it.
        count(hasText("Default"), 1)
    }

    @Test fun aBotIsCreatedRenamedOpenedAndDeleted() {
        connect()
        openBots()
        compose.onNodeWithText("New bot").performClick()
        compose.onNodeWithText("Name").performTextInput("Tea Bot")
        compose.onNodeWithText("Create").performClick()
        // The typed "Tea Bot" is expected back on its card as "tea-bot".
        count(hasText("tea-bot"), 1)

        onCard("Rename", "tea-bot").performClick()
        // Both the field and the button are matched inside the dialog, because the card behind it
        // shows a Rename button too.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("green-bot")
        compose.onNode(hasText("Rename") and hasAnyAncestor(isDialog())).performClick()
        count(hasText("green-bot"), 1)

        onCard("Chat", "green-bot").performClick()
        // Chat must open a session titled "Bot Chat", and that session's profile must be the
        // renamed bot.
        compose.waitUntil(30_000) { state.destination == Destination.CHAT && state.session?.title == "Bot Chat" }
        assertEquals("green-bot", state.session?.profile)

        // back() runs through runOnUiThread; openBots then starts again from home's menu, so it
        // needs home on screen.
        compose.runOnUiThread { model.back() }
        openBots()
        onCard("Delete", "green-bot").performClick()
        compose.onNodeWithText("Delete bot").performClick()
        count(hasText("green-bot"), 0)
    }

    @Test fun aBotIsHiddenAndShownAgain() {
        stub.state.profiles += "tea"
        connect()
        openBots()
        onCard("Hide", "Tea").performClick()
        count(hasText("Tea"), 0)

        // onNode requires exactly one toggleable node; switching it brings Tea's hidden card back
        // with Unhide, and switching it again returns to the normal list for the final check.
        compose.onNode(isToggleable()).performClick()
        onCard("Unhide", "Tea").performClick()
        compose.onNode(isToggleable()).performClick()
        count(hasText("Hide") and hasAnyAncestor(hasText("Tea")), 1)
    }
}
