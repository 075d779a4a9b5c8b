/*
 * Runs the Tasks and Kanban tools against a host of kind WEBUI. Jobs and cards are seeded through
 * its /api/crons and /api/kanban paths before each tool is opened from home.
 */
package com.obletec.hermex.ui.features

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obletec.hermex.ThroughMainActivity
import com.obletec.hermex.data.ServerKind
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 11 on a legacy web UI host, whose Tasks and Kanban endpoints differ. */
@RunWith(RobolectricTestRunner::class)
class LegacyTasksScreenTest : ThroughMainActivity(ServerKind.WEBUI) {
    @Test fun aRunsOutputIsKeptUnderItsFileName() {
        // host() is given kind WEBUI as well, so the seeding request goes to the same kind of host
        // the app connects to.
        host("POST", "/api/crons/create", "name" to "Tea", "prompt" to "Steep green tea", "schedule" to "0 9 * * *", kind = ServerKind.WEBUI)
        openTool("Tasks")
        tap("Run now")
        tap(inDialog("Run now"))
        // The first job's last_status is polled on the host until it reads "ok", so History is
        // opened only after the run has finished.
        compose.waitUntil(30_000) { host("GET", "/api/crons", kind = ServerKind.WEBUI).getJSONArray("jobs").getJSONObject(0).optString("last_status") == "ok" }
        compose.onNodeWithText("History").performClick()
        tap(inDialog("run-2.md"))
        waitFor(inDialog("Steep green tea", substring = true))
    }

    @Test fun aCardIsBlockedAndUnblocked() {
        host("POST", "/api/kanban/tasks", "title" to "Fix the sink", kind = ServerKind.WEBUI)
        openTool("Kanban")
        tap("Fix the sink")
        compose.onNodeWithText("blocked").performClick()
        compose.onNodeWithText("Move").performClick()
        waitFor(hasText("Blocked · 1"))
        compose.onNodeWithText("ready").performClick()
        compose.onNodeWithText("Move").performClick()
        waitFor(hasText("Ready · 1"))
    }
}
