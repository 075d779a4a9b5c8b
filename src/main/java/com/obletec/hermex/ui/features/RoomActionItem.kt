package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

/**
 * One pending-action card. The shared states hold the busy marker, the error text, a refresh
 * counter and the running command job.
 */
class RoomActionItem(
    private val items: List<JSONObject>,
    private val methods: Set<String>,
    private val coroutine: CoroutineScope,
    private val client: HermesClient,
    private val roomId: String,
    private val participate: Boolean,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val refresh: MutableIntState,
    private val command: MutableState<Job?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val action = items[index]
        val kind = action.text("kind")
        // The action is current only when it names a task, member and request and has a positive generation
        val current = validRoomId(action.text("task_id")) &&
            validRoomId(action.text("member_id")) &&
            validRoomId(action.text("request_id")) &&
            action.optInt("execution_generation") > 0
        // A missing or non-numeric execution_generation reads as 0, so that action is not current.
        // approval is null when absent or not an object.
        val approval = action.optJSONObject("approval")
        FeatureCard {
            RoomActionContent(kind, approval, action, methods, coroutine, client, roomId, participate, current, busy,
                error,
                refresh,
                command
            )
        }
    }
}
