/*
 * Wraps a chat message as a transcript item that uses the message's id.
 */
package com.obletec.hermex.ui

import com.obletec.hermex.data.ChatMessage

internal data class MessageItem(
    val message: ChatMessage,
) : ChatTranscriptItem {
    override val id: String
        get() = message.id
}
