/*
 * Immutable value bundling chat messages, a running flag, JSON requests, an integer serial, reply
 * text and optional error.
 */
package com.obletec.hermex

import com.obletec.hermex.data.ChatMessage
import org.json.JSONObject

data class TranscriptState(
    val messages: List<ChatMessage> = emptyList(),
    val running: Boolean = false,
    val requests: List<JSONObject> = emptyList(),
    val completionSerial: Int = 0,
    val finalReply: String = "",
    val error: String? = null,
)
