/*
 * Takes one session through the edit calls in order on a direct stub. One turn gives it messages.
 * Then a JSON patch sets the title and pin, sessionDetails reads them back, forkSession copies it
 * under a new title, and deleteSession removes it.
 */
package com.obletec.hermex.data

import com.obletec.hermex.stub.AgentServerStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionEditTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun aSessionIsRenamedPinnedForkedAndDeleted() = runBlocking {
        val stub = AgentServerStub.start(ServerKind.DIRECT, folder.newFolder())
        try {
            val client = HermesClient(ServerConfig(name = "stand-in", url = stub.url))
            val session = client.attach(client.createSession())
            // This turn stores a user message and a reply, which is why the fork below counts 2
            // messages.
            client.turn("keep this note")
            // Only the fields present in the JSON object are sent, here the title and the pinned
            // flag together.
            client.updateSession(session, JSONObject().put("title", "Notes").put("pinned", true))
            val details = client.sessionDetails(session)
            assertEquals("Notes", details.title)
            assertTrue(details.pinned)
            // The fork is taken from the details just read, not from the attached session, and it
            // gets its own id.
            val fork = client.forkSession(details, "Notes again", null)
            assertNotEquals(session.id, fork.id)
            assertEquals(2, fork.messageCount)
            client.deleteSession(details)
            // After the delete only the fork is listed. currentSession is cleared because the
            // deleted session was the one attached.
            assertEquals(listOf(fork.id), client.sessions().map { it.id })
            assertNull(client.currentSession)
            client.close()
        } finally {
            stub.stop()
        }
    }
}
