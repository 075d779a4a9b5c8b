/*
 * A callback that sets the reply thread state to the payload's thread_id when it is invoked.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ReplyThreadSetter(
    private val payload: JSONObject,
    private val replyThread: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        replyThread.value = text(payload, "thread_id")
    }
}
