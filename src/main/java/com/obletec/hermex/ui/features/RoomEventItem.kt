package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

/**
 * Renders one room event row. Member names come from the room state, and tapping
 * reply writes the thread id into replyThread.
 */
class RoomEventItem(
    private val items: List<JSONObject>,
    private val room: MutableState<JSONObject>,
    private val replyThread: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val event = items[index]
        val payload = event.optJSONObject("payload") ?: JSONObject()
        val actor = event.optJSONObject("actor") ?: JSONObject()
        // Any kind not listed below, including unknown ones, falls to the rename label and shows
        // the payload name, which may be blank.
        when (event.text("kind")) {
            "message.user", "message.member" -> {
                val fromUser = event.text("kind") == "message.user"
                // The author is looked up by the payload's member id, or by the actor id when that is blank
                val actorId = payload.text("member_id").ifBlank { actor.text("id") }
                // If no member row matches actorId, member is null and the name comes from the
                // actor's profile.
                val member = room.value.rows("members")
                    .firstOrNull { it.text("member_id") == actorId }
                // Name fallback: actor name, then member name or handle, then the actor's profile
                val speaker = if (fromUser) "You" else actor.text("display_name")
                    .ifBlank {
                        member?.text("display_name")?.ifBlank { member.text("handle") }
                            ?.takeIf { it.isNotBlank() } ?: actor.text("profile", "Bot")
                    }
                RoomMessageView(
                    text = payload.text("text"),
                    author = speaker,
                    user = fromUser,
                    onReply = if (validRoomId(payload.text("thread_id"))) {
                        // Reply is offered only when thread_id passes validRoomId. Keying remember
                        // on payload keeps the same lambda while that object is unchanged.
                        remember(payload) { ReplyThreadSetter(payload, replyThread) }
                    } else {
                        null
                    },
                )
            }
            else -> {
                val label = when (event.text("kind")) {
                    "room.stop_requested" -> "Stop requested"
                    "turn.cancelled" -> "Turn cancelled"
                    "turn.failed" -> "A bot's turn failed. Check the pending action below."
                    else -> "Group renamed to ${payload.text("name")}"
                }
                Text(
                    label,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
