/*
 * Runs whole chat turns of a HermesClient against an AgentServerStub. The turn helper starts
 * collecting the client's events before it sends a prompt, and gathers them until a
 * message.complete event arrives. The tests then pick payloads out of those events by type with
 * ofType. Each test starts its own stub in a fresh temporary folder and stops it in a finally
 * block. The tests check the streamed reply and stored transcript, a WEBUI host, and an approval
 * answered from inside the event stream.
 */
package com.obletec.hermex.data

import com.obletec.hermex.stub.AgentServerStub
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sends [prompt] and gathers the chat's events until its reply completes, handing each request to [onRequest]. */
internal suspend fun HermesClient.turn(prompt: String, onRequest: suspend (JSONObject) -> Unit = {}): List<JSONObject> =
    coroutineScope {
        // The watcher coroutine appends to seen on Dispatchers.IO, and seen is returned only after
        // cancelAndJoin, so the watcher no longer writes to it by then.
        val seen = mutableListOf<JSONObject>()
        val done = CompletableDeferred<Unit>()
        // With UNDISPATCHED, the collector runs on the calling thread up to its first suspension,
        // so collection has begun before send is called below.
        val watcher = launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            events.collect { event ->
                seen += event
                // Events carrying a method are requests, such as the approval in
                // anAnsweredApprovalLetsTheCommandRun. onRequest runs inside collect, so the next
                // event is not handled until it returns.
                if (event.has("method")) onRequest(event)
                if (Wire.text(event, "type") == "message.complete") done.complete(Unit)
            }
        }
        send(prompt)
        // If a reply never completes, the turn fails with a timeout after 30 seconds instead of
        // hanging the test.
        withTimeout(30_000) { done.await() }
        // Collecting events never ends by itself, so the watcher is cancelled, and joining waits
        // until it has stopped adding to seen.
        watcher.cancelAndJoin()
        seen
    }

/**
 * Keeps the events of one type and returns their payload objects. getJSONObject throws if a
 * matching event has no payload.
 */
internal fun List<JSONObject>.ofType(type: String) = filter { Wire.text(it, "type") == type }.map { it.getJSONObject("payload") }

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun aNewSessionStreamsTheReplyToAPrompt() = runBlocking {
        // A new stub in a new temporary folder for each test keeps the server state of one test
        // out of the others.
        val stub = AgentServerStub.start(ServerKind.DIRECT, folder.newFolder())
        try {
            val client = HermesClient(ServerConfig(name = "stand-in", url = stub.url))
            val session = client.attach(client.createSession())
            val events = client.turn("hello from the phone")
            // The stub echoes the prompt as the reply, so the delta texts joined in order equal
            // the prompt exactly.
            assertEquals("hello from the phone", events.ofType("message.delta").joinToString("") { it.getString("text") })
            // The reply also streams at least one thinking delta before it completes.
            assertTrue(events.ofType("thinking.delta").isNotEmpty())
            val transcript = client.transcriptPage(session)
            // The stored transcript holds the user's prompt and then the assistant's reply, and
            // the reply's text is the echoed prompt.
            assertEquals(listOf("user", "assistant"), transcript.messages.map { it.role })
            assertEquals("hello from the phone", transcript.messages.last().text)
            client.close()
        } finally {
            stub.stop()
        }
    }

    @Test
    fun aLegacyHostStreamsTheReplyOverItsEventStream() = runBlocking {
        val stub = AgentServerStub.start(ServerKind.WEBUI, folder.newFolder())
        try {
            // The config must name WEBUI as well. The same turn helper and the same event types
            // then serve this host as they serve the direct one.
            val client = HermesClient(ServerConfig(name = "stand-in", url = stub.url, kind = ServerKind.WEBUI))
            client.attach(client.createSession())
            val events = client.turn("hello from the old host")
            assertEquals("hello from the old host", events.ofType("message.delta").joinToString("") { it.getString("text") })
            client.close()
        } finally {
            stub.stop()
        }
    }

    @Test
    fun anAnsweredApprovalLetsTheCommandRun() = runBlocking {
        val stub = AgentServerStub.start(ServerKind.DIRECT, folder.newFolder())
        try {
            val client = HermesClient(ServerConfig(name = "stand-in", url = stub.url))
            client.attach(client.createSession())
            val asked = mutableListOf<String>()
            // Each request is answered as it arrives, with "once". This lets the echo command run
            // and the turn go on to message.complete.
            val events = client.turn("run echo approved") { request ->
                asked += Wire.text(request, "method")
                client.answer(Wire.text(request, "id"), "once")
            }
            // Exactly one request, an approval, was raised during the turn.
            assertEquals(listOf("approval"), asked)
            // single() also checks that exactly one message.complete was gathered. The stub's
            // reply ends with the command's exit code and output.
            assertTrue(events.ofType("message.complete").single().getString("text").endsWith("(exit 0): approved"))
            client.close()
        } finally {
            stub.stop()
        }
    }
}
