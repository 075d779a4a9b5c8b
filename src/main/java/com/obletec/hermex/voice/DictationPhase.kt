/*
 * Names the four phases of the dictation state that TranscribeRecordingAction is given.
 */
package com.obletec.hermex.voice

internal enum class DictationPhase {
    IDLE,
    RECORDING,
    READY,
    TRANSCRIBING
}
