package com.obletec.hermex.voice

/**
 * Start only from resting phases, never while a transcript awaits manual review or once closed.
 */
internal fun voiceMayStart(phase: VoicePhase, manualReview: Boolean, closed: Boolean) =
    !closed && !manualReview && phase in setOf(VoicePhase.IDLE, VoicePhase.PAUSED, VoicePhase.FAILED)

internal fun voiceTranscriptAction(text: String) = when {
    text.isBlank() -> VoiceTranscriptAction.IGNORE
    // Text starting with '/' goes to review instead of being submitted.
    text.trimStart().startsWith("/") -> VoiceTranscriptAction.REVIEW
    else -> VoiceTranscriptAction.SUBMIT
}

internal fun speechText(text: String) = text
    .replace(Regex("```[\\s\\S]*?```"), " Code is shown in the chat. ")
    .replace(Regex("!\\[[^]]*]\\([^)]*\\)"), "")
    .replace(Regex("\\[([^]]+)]\\([^)]*\\)"), "$1")
    .replace(Regex("(?m)^\\s{0,3}[#>]+\\s*"), "")
    .replace(Regex("[*_`~]"), "")
    .replace(Regex("MEDIA:\\S+"), " A file is attached in the chat. ")
    .trim()

internal fun splitSpeech(text: String, limit: Int): List<String> {
    if (text.length <= limit) return listOf(text)
    val parts = mutableListOf<String>()
    var remaining = text
    while (remaining.length > limit) {
        // Cut at the last space if it lies past half the limit, else cut hard. With limit 10 and a
        // space at 3, the cut is at 10.
        val split = remaining.lastIndexOf(' ', limit).takeIf { it > limit / 2 } ?: limit
        parts += remaining.take(split)
        remaining = remaining.drop(split).trimStart()
    }
    if (remaining.isNotBlank()) parts += remaining
    return parts
}
