package com.obletec.hermex.ui.features

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obletec.hermex.ThroughMainActivity
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerKind
import com.obletec.hermex.stub.RunningStub
import io.javalin.Javalin
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse

/** Connects to the stand-in and opens [tool] from home's "Tools and settings" menu, as a user does. */
fun ThroughMainActivity.openTool(tool: String) {
    connect()
    compose.onNodeWithContentDescription("Tools and settings").performClick()
    compose.onNodeWithText(tool).performClick()
}

fun inDialog(text: String, substring: Boolean = false) = hasText(text, substring) and hasAnyAncestor(isDialog())

fun ThroughMainActivity.waitFor(node: SemanticsMatcher, shown: Boolean = true) =
    compose.waitUntil(30_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() == shown }

fun ThroughMainActivity.tap(node: SemanticsMatcher) {
    waitFor(node)
    compose.onNode(node).performClick()
}

fun ThroughMainActivity.tap(text: String) = tap(hasText(text))

/** A call to the stand-in on a connection of the test's own, so that blocking on it never waits on the app's. */
fun ThroughMainActivity.host(method: String, path: String, vararg fields: Pair<String, Any?>, kind: ServerKind = ServerKind.DIRECT): JSONObject {
    val client = HermesClient(ServerConfig(name = "test", url = stub.url, kind = kind))
    return try {
        runBlocking { client.request(method, path, body = if (method == "GET") null else body(*fields)) as JSONObject }
    } finally {
        client.close()
    }
}

/**
 * As a slow host does, the stand-in holds its answers on [path] until each is let go; meanwhile the
 * screen's load is refreshed, and the load it replaced then ends. [ended] (what a finished load shows)
 * must stay away until the refresh's own answer is let go too.
 */
fun ThroughMainActivity.refreshWhileLoading(path: String, ended: SemanticsMatcher, open: () -> Unit) {
    val held = LinkedBlockingQueue<CountDownLatch>()
    val app = RunningStub::class.java.getDeclaredField("app").apply { isAccessible = true }.get(stub) as Javalin
    app.before(path) { CountDownLatch(1).also(held::put).await(30, TimeUnit.SECONDS) }
    open()
    waitFor { held.size == 1 }
    compose.onNodeWithContentDescription("Refresh").performClick()
    waitFor { held.size == 2 }
    held.take().countDown()
    assertFalse(runCatching { waitFor(3_000) { compose.onAllNodes(ended).fetchSemanticsNodes().isNotEmpty() } }.isSuccess)
    held.take().countDown()
}
