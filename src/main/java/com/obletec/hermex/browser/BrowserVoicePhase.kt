/*
 * Lifecycle phases of a voice session, from idle to transcribing.
 */
package com.obletec.hermex.browser

enum class BrowserVoicePhase { IDLE, PREPARING, LISTENING, TRANSCRIBING }
