/*
 * Steps of the voice loop that VoiceController moves VoiceState through.
 */
package com.obletec.hermex.voice

enum class VoicePhase { IDLE, PREPARING, LISTENING, TRANSCRIBING, WAITING_FOR_REPLY, SPEAKING, PAUSED, FAILED }
