/*
 * Drives scheduled Tasks and the Kanban board on a direct host, opened from home through openTool.
 * Tests seed jobs and cards with host() on the /api/cron and /api/plugins/kanban paths, then act
 * in the screens. They read the host back to confirm what a run, move or preview left behind.
 * tap() and waitFor() absorb the delays between the host's answers and the screen.
 */
package com.obletec.hermex.ui.features

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.obletec.hermex.ThroughMainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 11: scheduled Tasks and the Kanban board, reached from home. */
@RunWith(RobolectricTestRunner::class)
class TasksScreenTest : ThroughMainActivity() {
    @Test fun aCreatedTaskRunsAndItsRunShowsInItsHistory() {
        openTool("Tasks")
        waitFor(hasText("Tasks are scheduled jobs that can deliver saved output."))
        compose.onNodeWithContentDescription("New Task").performClick()
        compose.onNodeWithText("Name (optional)").performTextInput("Tea")
        compose.onNodeWithText("Prompt").performTextInput("Write a haiku about tea")
        compose.onNodeWithText("Schedule").performTextInput("0 9 * * *")
        compose.onNodeWithText("Save").performClick()
        tap("Run now")
        // Run now on the card opens a confirmation, and the second Run now is that dialog's
        // button.
        tap(inDialog("Run now"))
        // Once the host records an ok run, Refresh reloads the list so the card can show its last
        // run.
        compose.waitUntil(30_000) { host("GET", "/api/cron/jobs").getJSONArray("jobs").getJSONObject(0).optString("last_status") == "ok" }
        compose.onNodeWithContentDescription("Refresh").performClick()
        waitFor(hasText("default · Last run: ok"))
        compose.onNodeWithText("History").performClick()
        tap(inDialog("View output"))
        waitFor(inDialog("Write a haiku about tea", substring = true))
    }

    @Test fun aTaskPausesAndResumes() {
        // This job uses an interval schedule, 30m, and is expected to start Active with a Pause
        // button.
        host("POST", "/api/cron/jobs", "name" to "Tea", "prompt" to "Brew tea", "schedule" to "30m")
        openTool("Tasks")
        waitFor(hasText("Active"))
        compose.onNodeWithText("Pause").performClick()
        waitFor(hasText("Paused"))
        compose.onNodeWithText("Resume").performClick()
        waitFor(hasText("Active"))
        compose.onNodeWithText("Pause").assertExists()
    }

    @Test fun aNewCardMovesToDoneAndTakesAComment() {
        openTool("Kanban")
        waitFor(hasText("Todo · 0"))
        compose.onNodeWithContentDescription("New Card").performClick()
        compose.onNodeWithText("Title").performTextInput("Fix the sink")
        compose.onNodeWithText("Save").performClick()
        waitFor(hasText("Todo · 1"))
        compose.onNodeWithText("Fix the sink").performClick()
        compose.onNodeWithText("done").performClick()
        compose.onNodeWithText("Move").performClick()
        waitFor(hasText("Done · 1"))
        // performScrollTo brings the comment field into view below the moved card's details before
        // typing.
        compose.onNodeWithText("Add a comment").performScrollTo().performTextInput("Washer replaced")
        compose.onNodeWithText("Post comment").performScrollTo().performClick()
        waitFor(hasText("user: Washer replaced"))
        // The comment count is matched by substring, so any text around "1 comments" does not
        // matter.
        waitFor(hasText("1 comments", substring = true))
    }

    @Test fun aDryRunDispatchReportsWithoutMovingCards() {
        host("POST", "/api/plugins/kanban/tasks", "title" to "Water the plants", "assignee" to "default")
        openTool("Kanban")
        waitFor(hasText("Todo · 1"))
        compose.onNodeWithText("Preview").performClick()
        waitFor(inDialog("spawned: 1", substring = true))
        compose.onNode(inDialog("promoted: 1", substring = true)).assertExists()
        val card = host("GET", "/api/plugins/kanban/board").getJSONArray("columns").getJSONObject(0).getJSONArray("tasks").getJSONObject(0)
        assertEquals("todo", card.getString("status"))
    }
}
