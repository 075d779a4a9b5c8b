/*
 * Holds one tool call's id, name, argument and output text, and running and error flags.
 */
package com.obletec.hermex.data

data class ToolCall(
    val id: String,
    val name: String,
    val arguments: String = "",
    val output: String = "",
    val running: Boolean = false,
    val error: Boolean = false
)
