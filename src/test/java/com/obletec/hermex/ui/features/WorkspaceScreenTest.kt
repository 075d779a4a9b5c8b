/*
 * Drives the workspace browser and the git review against the stub's workspace folder. Tests fill
 * that folder with files, a link or a repository before opening each tool. git() runs the git
 * binary in that folder, so commits and discards made through the app are checked against the
 * repository itself.
 */
package com.obletec.hermex.ui.features

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obletec.hermex.ThroughMainActivity
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 10: the workspace, its file preview and its git review, reached from home. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceScreenTest : ThroughMainActivity() {
    private val workspace get() = stub.state.workspace

    private fun git(vararg args: String): String =
        ProcessBuilder(listOf("git", "-C", workspace.path) + args).start().let { it.inputStream.bufferedReader().readText().also { _ -> it.waitFor() } }

    /** A repository whose a.txt has a change not yet committed. */
    private fun changedRepository() {
        git("init", "-q", "-b", "main")
        File(workspace, "a.txt").writeText("one\n")
        git("add", "a.txt")
        // Name and email are passed with -c for this one commit, so no git configuration is needed
        // on the machine.
        git("-c", "user.name=t", "-c", "user.email=t@t", "commit", "-q", "-m", "first")
        // After the commit, a.txt holds "two" against the committed "one", leaving one unstaged
        // change.
        File(workspace, "a.txt").writeText("two\n")
    }

    @Test fun browsesIntoAFolderAndPreviewsATextFile() {
        File(workspace, "notes").mkdirs()
        File(workspace, "notes/todo.md").writeText("Buy milk")
        openTool("Workspace")
        tap("notes")
        tap("todo.md")
        waitFor(hasText("Buy milk"))
    }

    @Test fun aRefreshWhileTheFolderLoadsKeepsLoadingUntilItsOwnListing() {
        refreshWhileLoading("/api/fs/list", hasText("This folder is empty")) { openTool("Workspace") }
        waitFor(hasText("This folder is empty"))
    }

    @Test fun refusesALinkOutsideTheWorkspace() {
        // The link points to a temporary folder outside the workspace, which the app must refuse
        // to open.
        Files.createSymbolicLink(File(workspace, "escape").toPath(), folder.newFolder("outside").toPath())
        openTool("Workspace")
        tap("escape")
        waitFor(hasText("This link points outside the session's workspace."))
    }

    @Test fun stagesAndCommitsAChangeWhichLeavesTheStatus() {
        changedRepository()
        openTool("Git")
        tap("Stage")
        tap("Commit staged")
        compose.onNodeWithText("Commit message").performTextInput("Second")
        compose.onNodeWithText("Commit").performClick()
        // Once the commit lands, a.txt leaves the status list, so its name disappearing marks
        // success.
        waitFor(hasText("a.txt"), shown = false)
        assertEquals("Second", git("log", "-1", "--format=%s").trim())
    }

    @Test fun discardsAChange() {
        changedRepository()
        openTool("Git")
        tap("Discard")
        tap(inDialog("Discard"))
        waitFor(hasText("a.txt"), shown = false)
        assertEquals("one\n", File(workspace, "a.txt").readText())
    }
}
