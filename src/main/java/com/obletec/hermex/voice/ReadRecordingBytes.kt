/*
 * Loads a recording into memory, refusing files of zero length (a missing file included) or over
 * 25 MB.
 */
package com.obletec.hermex.voice

import java.io.File

internal fun readRecordingBytes(recording: File): ByteArray {
    val size = recording.length()
    require(size in 1L..25L * 1024L * 1024L) { "Use a recording of up to 25 MB." }
    return recording.readBytes()
}
