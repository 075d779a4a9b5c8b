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
 * One pending-action card. The shared delegates hold the busy marker, the error text, a refresh
 * counter and the running command job.
 */
class RoomActionItem(
    private val items: List<JSONObject>,
    private val methods: Set<String>,
    private val coroutine: CoroutineScope,
    private val client: HermesClient,
    private val roomId: String,
    private val participate: Boolean,
    private val busyDelegate: MutableState<Boolean>,
    private val errorDelegate: MutableState<String?>,
    private val refreshDelegate: MutableIntState,
    private val commandDelegate: MutableState<Job?>,
) {
    @Composable
    operator fun invoke(
        it: LazyItemScope,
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
            RoomActionContent(kind, approval, action, methods, coroutine, client, roomId, participate, current, busyDelegate,
                errorDelegate,
                refreshDelegate,
                commandDelegate
            )
        }
    }
}
