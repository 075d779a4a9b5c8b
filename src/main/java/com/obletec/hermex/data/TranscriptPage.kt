package com.obletec.hermex.data

/** One page of a transcript's messages plus its forward cursor. */
data class TranscriptPage(
    val messages: List<ChatMessage>,
    val hasMore: Boolean = false,
    val nextOffset: Int = 0,
    val returnedCount: Int = messages.size
)
