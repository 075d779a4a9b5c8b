/*
 * Immutable snapshot published on every voice change; a set error means failure.
 */
package com.obletec.hermex.browser

data class BrowserVoiceState(
    val phase: BrowserVoicePhase = BrowserVoicePhase.IDLE,
    val transcript: String = "",
    val error: String? = null,
    val level: Float = 0f,
)
