/*
 * Records microphone audio to a new AAC file in a dictation folder under the app's cache. start
 * replaces any earlier take, stop finishes the current one and returns its file, and discard tears
 * down the recorder and deletes the file. All three share the recorder and file fields, and
 * clearing recorder is how each marks the take as no longer live. onLimit and onError are raised
 * only for the recorder currently held.
 */
package com.obletec.hermex.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.util.UUID

internal class ServerRecording(context: Context) {
    private val appContext = context.applicationContext
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    var onLimit: (() -> Unit)? = null
    var onError: (() -> Unit)? = null

    fun start() {
        discard()
        val directory = File(appContext.cacheDir, "dictation").apply { mkdirs() }
        val output = File(directory, "${UUID.randomUUID()}.m4a")
        file = output
        // The recorder is stored before it is configured, so the listeners' identity check matches
        // it and the discard in the catch block can release it.
        val configured = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(appContext) else @Suppress("DEPRECATION") MediaRecorder()).also { recorder = it }
        try {
            configured.setAudioSource(MediaRecorder.AudioSource.MIC)
            configured.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            configured.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            configured.setAudioSamplingRate(16_000)
            configured.setAudioEncodingBitRate(64_000)
            // At 64,000 bit/s, 120 s is 7,680,000 bits, or 960,000 bytes, so with these settings
            // the duration limit fires long before the 25 MB size limit.
            configured.setMaxDuration(120_000)
            configured.setMaxFileSize(25L * 1024L * 1024L)
            configured.setOutputFile(output.absolutePath)
            // Callbacks from a recorder that has since been replaced are ignored.
            configured.setOnInfoListener { _, what, _ ->
                if (recorder === configured && (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)) onLimit?.invoke()
            }
            configured.setOnErrorListener { _, _, _ -> if (recorder === configured) onError?.invoke() }
            configured.prepare()
            configured.start()
        } catch (exception: Exception) {
            // Any setup or start failure releases the recorder and deletes the file before the
            // exception is rethrown to the caller.
            discard()
            throw exception
        }
    }

    fun stop(limitReached: Boolean = false): File? {
        // With no live recorder the current file is returned untouched: a finished take after an
        // earlier stop, or null after discard.
        val recordingInProgress = recorder ?: return file
        // Clearing the field before stopping makes any later info or error callback from this
        // recorder fail the identity check.
        recorder = null
        try {
            recordingInProgress.stop()
        } catch (exception: RuntimeException) {
            // When a limit ended the take, a failing stop is ignored and the file is still
            // returned; otherwise the failure is reported as a recording that was too short.
            if (!limitReached) throw IllegalStateException("The recording was too short. Try speaking for a little longer.", exception)
        } finally {
            // Release runs whether or not stop threw.
            recordingInProgress.release()
        }
        return file
    }

    fun discard() {
        val discarded = recorder
        recorder = null
        // Listeners are detached first. Stop may throw on a recorder that never started, so it is
        // wrapped, and release gets its own wrapper so it still runs.
        runCatching {
            discarded?.setOnInfoListener(null)
            discarded?.setOnErrorListener(null)
            discarded?.stop()
        }
        runCatching { discarded?.release() }
        // The file is deleted even after a successful stop, so a caller must finish with a file
        // from stop before calling discard or start.
        file?.delete()
        file = null
    }
}
