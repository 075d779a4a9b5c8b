/*
 * Opens a seeded chat from the home list through MainActivity and drives each item of its chat
 * actions menu against the stub. After each action it checks the stub's chat record and, where the
 * item changes the session, the view model's state. Setup seeds two messages and a model,
 * connects, opens the chat and waits until it is attached. menu opens the menu, scrolls to an item
 * and clicks it. The tests cover rename, pin, archive, delete, fork, Markdown export, model and
 * reasoning changes, moving to a project, and previewing a referenced file.
 */
package com.obletec.hermex.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import com.obletec.hermex.Destination
import com.obletec.hermex.ThroughMainActivity
import com.obletec.hermex.stub.Chat
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat's top menu and sheets, reached from home through MainActivity, against the agent server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatMenusTest : ThroughMainActivity() {
    private lateinit var chat: Chat

    @Before
    fun openSeededChat() {
        // The chat is seeded in the stub's state before connect, so the home list shows it when
        // loaded.
        chat = stub.state.newChat("default", null, null, "Seeded")
        chat.add(JSONObject().put("id", "m1").put("role", "user").put("content", "hi"))
        // The MEDIA:notes.md reference in this reply is what previewsAReferencedFile clicks and
        // forksAndOpensTheFork looks for.
        chat.add(JSONObject().put("id", "m2").put("role", "assistant").put("content", "Saved it as MEDIA:notes.md"))
        // Starting from the model older-1 makes picking echo-1 later a visible change.
        chat.model = "older-1"
        connect()
        shows("Seeded")
        compose.onNodeWithText("Seeded").performClick()
        // The menus act on the live session, which is attached once loading ends.
        waitFor { state.session?.id == chat.id && !state.loadingChat }
        shows("Saved it as MEDIA:notes.md")
    }

    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Chat actions").performClick()
        shows(item)
        // The item may lie below the menu's visible area, so it is scrolled into view before the
        // click.
        compose.onNodeWithText(item).performScrollTo().performClick()
        compose.waitForIdle()
    }

    @Test
    fun renamesTheChat() {
        menu("Rename session")
        shows("Rename chat")
        // The rename field is the text input currently holding "Seeded", and its whole text is
        // replaced.
        compose.onNode(hasSetTextAction() and hasText("Seeded")).performTextReplacement("Garden plans")
        compose.onNodeWithText("Rename").performClick()
        // Both the stub's record and the session in the model must carry the new title.
        waitFor { chat.title == "Garden plans" && state.session?.title == "Garden plans" }
    }

    @Test
    fun pinsThenUnpins() {
        menu("Pin to top")
        waitFor { chat.pinned && state.session?.pinned == true }
        // Once the chat is pinned, the same menu offers "Unpin" in place of "Pin to top".
        menu("Unpin")
        waitFor { !chat.pinned }
    }

    @Test
    fun archives() {
        menu("Archive")
        waitFor { chat.archived }
    }

    @Test
    fun deletesAfterTheConfirmDialog() {
        menu("Delete")
        shows("Delete chat?")
        // The chat is still on the stub while the confirm dialog shows. It goes only after
        // "Delete" is confirmed, and the app then returns home.
        assertTrue(stub.state.chats.containsKey(chat.id))
        compose.onNodeWithText("Delete").performClick()
        waitFor { !stub.state.chats.containsKey(chat.id) && state.destination == Destination.HOME }
    }

    @Test
    fun forksAndOpensTheFork() {
        menu("Fork")
        // The fork is a second chat on the stub and becomes the open session. Its copied messages
        // show the seeded reply.
        waitFor { stub.state.chats.size == 2 && state.session?.id.let { it != null && it != chat.id } }
        shows("Saved it as MEDIA:notes.md")
    }

    @Test
    fun exportsTheConversationAsMarkdownThroughTheShareSheet() {
        menu("Export as…")
        // Export starts a chooser. Its inner intent carries a content Uri whose authority is the
        // package name plus ".files".
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(compose.activity.packageName + ".files", uri.authority)
        // Exactly one file is written under the cache's exports folder. Each message becomes a
        // role heading with its text, and a --- line separates the messages.
        val markdown = File(compose.activity.cacheDir, "exports").listFiles()!!.single().readText()
        assertEquals("### User\n\nhi\n\n---\n\n### Assistant\n\nSaved it as MEDIA:notes.md", markdown)
    }

    @Test
    fun changesTheModelFromTheModelSheet() {
        menu("Other model…")
        shows("echo-1")
        compose.onNodeWithText("echo-1").performClick()
        waitFor { chat.model == "echo-1" && state.session?.model == "echo-1" }
    }

    @Test
    fun changesTheReasoningEffort() {
        menu("Runtime controls")
        shows("Reasoning effort")
        // Clicking the current effort, medium, opens the choices that include high.
        compose.onNodeWithText("medium").performClick()
        shows("high")
        compose.onNodeWithText("high").performClick()
        waitFor { chat.config["reasoning"] == "high" }
    }

    @Test
    fun movesTheChatToAProject() {
        val garden = folder.newFolder("garden")
        val project = stub.state.newProject("Garden", garden.path)
        menu("Move to folder")
        // The project's path is offered as a target and must be chosen before "Move" applies it.
        shows(garden.path)
        compose.onNodeWithText(garden.path).performClick()
        compose.onNodeWithText("Move").performClick()
        waitFor { chat.cwd == garden.path }
        // The stub then groups the chat under the new project for the profile "default".
        assertEquals(listOf(chat), stub.state.projectGroups("default", true)[project])
    }

    @Test
    fun previewsAReferencedFile() {
        File(stub.state.workspace, "notes.md").writeText("Buy milk")
        // The reply's MEDIA:notes.md shows a clickable "notes.md". Clicking it previews the file
        // written in the stub's workspace.
        compose.onNodeWithText("notes.md").performClick()
        shows("Buy milk")
    }
}
