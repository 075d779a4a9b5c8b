/*
 * Seeds 105 chats, each with one message, straight into the stub's state, plus one empty chat. It
 * then pages through sessionsPage and searches with searchSessions. The checks cover the page
 * size, total, hasMore and nextOffset across two pages, and a search that finds one chat by the
 * text of its message and returns that text as its preview.
 */
package com.obletec.hermex.data

import com.obletec.hermex.stub.AgentServerStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionListTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun sessionsAreListedInPagesAndSearched() = runBlocking {
        val stub = AgentServerStub.start(ServerKind.DIRECT, folder.newFolder())
        try {
            repeat(105) { i ->
                stub.state.newChat("default", null, null, "chat $i").add(JSONObject().put("role", "user").put("content", "note number $i"))
            }
            // A session without messages stays out of the list.
            stub.state.newChat("default", null, null, "empty")
            val client = HermesClient(ServerConfig(name = "stand-in", url = stub.url))
            // The first page with default arguments holds 100 rows. total counts the 105 chats
            // with messages and leaves out the empty one.
            val first = client.sessionsPage()
            assertEquals(100, first.rows.size)
            assertTrue(first.hasMore)
            assertEquals(105, first.total)
            // Passing the first page's nextOffset fetches the remaining 5 rows, and hasMore is
            // then false.
            val second = client.sessionsPage(offset = first.nextOffset)
            assertEquals(5, second.rows.size)
            assertFalse(second.hasMore)
            // The two pages together hold 105 distinct ids, so no chat is repeated or skipped
            // where the pages meet.
            assertEquals(105, (first.rows + second.rows).map { it.id }.toSet().size)
            // Only "note number 42" contains "number 42", so the search returns only chat 42.
            val found = client.searchSessions("number 42")
            assertEquals(listOf("chat 42"), found.map { it.title })
            assertEquals("note number 42", found.single().preview)
            client.close()
        } finally {
            stub.stop()
        }
    }
}
