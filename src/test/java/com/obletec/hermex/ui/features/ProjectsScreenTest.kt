/*
 * Exercises the projects manager, reached from home's "All chats" picker through Manage, against a
 * direct host. Tests seed projects and chats in the stub's state, drive the screen, and then read
 * that state back to confirm the change reached the host.
 */
package com.obletec.hermex.ui.features

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obletec.hermex.Destination
import com.obletec.hermex.ThroughMainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Projects, opened from the home screen's project picker, against the stand-in's direct host. */
@RunWith(RobolectricTestRunner::class)
class ProjectsScreenTest : ThroughMainActivity() {
    private fun openProjects() {
        connect()
        // Manage is waited for because it can only appear after the picker has opened.
        compose.onNodeWithText("All chats").performClick()
        shows("Manage")
        compose.onNodeWithText("Manage").performClick()
    }

    /** Waits for the text on the screen itself, a dialog (and the text typed there) left out. */
    private fun listed(text: String) = compose.waitUntil(10_000) {
        // The negated ancestor matcher drops nodes inside a dialog, so "Launch" typed into the
        // create dialog cannot end the wait before the list itself shows the project.
        compose.onAllNodes(hasText(text) and !hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun createsAProjectInAFolderOfTheHost() {
        openProjects()
        shows("No projects yet")
        compose.onNodeWithContentDescription("Create project").performClick()
        compose.onNodeWithText("Name").performTextInput("Launch")
        compose.onNodeWithText("Folder on your host").performTextInput(stub.state.workspace.path)
        compose.onNodeWithText("Create").performClick()
        listed("Launch")
        // single() also fails when the stub holds no project folder or more than one, so exactly
        // one project must exist, and it must carry the workspace path.
        assertEquals(stub.state.workspace.path, stub.state.projectFolders.values.single())
    }

    @Test fun renamesAProject() {
        val id = stub.state.newProject("Launch", folder.newFolder("launch").path)
        openProjects()
        shows("Launch")
        compose.onNodeWithText("Edit").performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Roadmap")
        compose.onNodeWithText("Save").performClick()
        listed("Roadmap")
        // The id returned by newProject keys the stub's projects map, whose value is the project's
        // name.
        assertEquals("Roadmap", stub.state.projects[id])
    }

    @Test fun opensASessionMovedIntoTheProject() {
        val launch = folder.newFolder("launch").path
        stub.state.newProject("Launch", launch)
        // On a direct host a session moves into a project by working in its folder.
        val chat = stub.state.newChat("default", null, null, "Plan the launch").apply {
            add(JSONObject().put("role", "user").put("content", "When do we launch?"))
            // Setting cwd to the project's folder is what places the chat in Launch, and the user
            // message gives the transcript something to load.
            cwd = launch
        }
        openProjects()
        shows("Launch")
        compose.onNodeWithText("Launch").performClick()
        shows("Plan the launch")
        compose.onNodeWithText("Plan the launch").performClick()
        // Opening counts only when the destination is CHAT, the session is this chat and its
        // transcript holds at least one message.
        compose.waitUntil(10_000) { state.destination == Destination.CHAT && state.session?.id == chat.id && state.transcript.messages.isNotEmpty() }
    }

    @Test fun deletesAnOpenProjectAfterConfirming() {
        stub.state.newProject("Launch", folder.newFolder("launch").path)
        openProjects()
        shows("Launch")
        compose.onNodeWithText("Launch").performClick()
        shows("No sessions in this project")
        compose.onNodeWithText("Delete").performClick()
        // The confirming button is the dialog's Delete, not the screen's own Delete behind it.
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        shows("No projects yet")
        assertTrue(stub.state.projects.isEmpty())
    }
}
