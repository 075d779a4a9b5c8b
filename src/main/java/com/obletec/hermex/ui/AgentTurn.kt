package com.obletec.hermex.ui

import com.obletec.hermex.data.ChatMessage

/**
 * A run of assistant and tool messages shown as one turn; its id is the first message's id.
 */
internal data class AgentTurn(
    override val id: String,
    val messages: List<ChatMessage>,
) : ChatTranscriptItem
