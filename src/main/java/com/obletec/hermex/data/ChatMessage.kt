/*
 * One chat message with role, text, optional thinking text, tool calls and timestamp.
 */
package com.obletec.hermex.data

data class ChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val thinking: String = "",
    val tools: List<ToolCall> = emptyList(),
    val timestamp: Double? = null
)
