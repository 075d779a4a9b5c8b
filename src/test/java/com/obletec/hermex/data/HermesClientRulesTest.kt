/*
 * Checks HermesClient.snapshotCoveredDeltas on hand-built events. It is given the held deltas, the
 * replayed events, a snapshot's text and a sequence number, and it returns the seq values of held
 * deltas whose text the snapshot already ends with. Only deltas of the message that the replayed
 * events started are matched.
 */
package com.obletec.hermex.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HermesClientRulesTest {
    /**
     * Builds the smallest event the rule reads: a type, a seq and a payload holding text.
     */
    private fun event(type: String, seq: Int, text: String = "") =
        JSONObject().put("type", type).put("seq", seq).put("payload", JSONObject().put("text", text))

    @Test
    fun heldDeltasCountAsCoveredOnlyWhileTheSnapshotEndsWithTheirText() {
        val replayed = listOf(event("message.start", 1), event("message.delta", 2, "Hello"))
        val held = listOf(event("message.delta", 2, "Hello"), event("message.delta", 5, " wor"), event("message.delta", 6, "ld"))
        // Replayed delta 2 gives "Hello", and held deltas 5 and 6 add " wor" and "ld", which makes
        // "Hello world", the snapshot's full text. So 5 and 6 are covered, while held delta 2,
        // already replayed, is not in the result.
        assertEquals(setOf(5, 6), HermesClient.snapshotCoveredDeltas(held, replayed, "Hello world", 2))
        // Text past the snapshot's end, and a new message, are never covered.
        assertEquals(setOf(5, 6), HermesClient.snapshotCoveredDeltas(held + event("message.delta", 7, "!"), replayed, "Hello world", 2))
        // Here the delta follows a new message.start at seq 3. So its "Hello" is not counted even
        // though it equals the snapshot.
        assertEquals(emptySet<Int>(), HermesClient.snapshotCoveredDeltas(
            listOf(event("message.start", 3), event("message.delta", 4, "Hello")), replayed, "Hello", 2))
    }
}
