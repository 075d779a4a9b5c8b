/*
 * Snapshot that VoiceController replaces by copy on each change; level stays within 0 to 1, and
 * requiresReview marks a transcript held for review.
 */
package com.obletec.hermex.voice

data class VoiceState(
    val phase: VoicePhase = VoicePhase.IDLE,
    val transcript: String = "",
    val lastReply: String = "",
    val message: String? = null,
    val languageTag: String? = null,
    val level: Float = 0f,
    val requiresReview: Boolean = false,
    val manualReview: Boolean = false,
    val onDeviceAvailable: Boolean = false
)
