/*
 * Checks the Wire parsers on literal JSON rows. Wire.session reads fallback keys, turns the string
 * "true" into a flag and returns null without an id. Wire.message joins content parts, keeps
 * reasoning, and builds message and tool ids from the row index. It returns null for an empty user
 * message but keeps a tool row with no content.
 */
package com.obletec.hermex.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WireTest {
    @Test
    fun sessionRowFallsBackThroughOlderKeys() {
        // session_id is read as the id and last_message as the preview. The string "true" counts
        // as pinned, a pending_stream_id marks the session as running, and started_at gives
        // lastActive.
        val row = JSONObject("""{"session_id":"s1","last_message":"hi","pinned":"true","pending_stream_id":"x",
            "started_at":12.5,"message_count":3}""")
        // The second argument becomes the session's profile.
        val session = Wire.session(row, "work")!!
        assertEquals("s1", session.id)
        assertEquals("work", session.profile)
        assertEquals("hi", session.preview)
        assertTrue(session.pinned && session.running)
        assertEquals(12.5, session.lastActive, 0.0)
        // A row without an id yields null.
        assertNull(Wire.session(JSONObject("""{"title":"no id"}""")))
    }

    @Test
    fun messageJoinsContentPartsAndNamesToolCalls() {
        val row = JSONObject("""{"role":"assistant","content":[{"type":"text","text":"a"},"b",{"type":"image"}],
            "reasoning":"why","tool_calls":[{"function":{"name":"read","arguments":"{}"}}]}""")
        val message = Wire.message(row, 3)!!
        // The text part and the bare string are joined with a newline, and the image part adds no
        // text.
        assertEquals("a\nb", message.text)
        assertEquals("why", message.thinking)
        assertEquals("history-3", message.id)
        // The message id is history-3, built from row index 3. Tool call ids combine the row index
        // with the call's position, here tool-3-0.
        assertEquals(listOf(ToolCall("tool-3-0", "read", "{}")), message.tools)
        // A user row with empty content yields null. A tool row without content still gives a
        // message, with empty text.
        assertNull(Wire.message(JSONObject("""{"role":"user","content":""}"""), 0))
        assertEquals("", Wire.message(JSONObject("""{"role":"tool"}"""), 1)!!.text)
    }
}
