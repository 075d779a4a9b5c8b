/*
 * Outcomes voiceTranscriptAction assigns to heard text: dropped, held for review, or sent.
 */
package com.obletec.hermex.voice

internal enum class VoiceTranscriptAction { IGNORE, REVIEW, SUBMIT }
