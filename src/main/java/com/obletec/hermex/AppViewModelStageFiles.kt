/*
 * Loads shared files into attachments on the IO dispatcher under a 25 MB, 8-file cap, then merges
 * them into the state. Results are discarded if the conversation generation changed while reading.
 * Any failure is shown as the state's error.
 */
package com.obletec.hermex

import android.app.Application
import android.net.Uri
import com.obletec.hermex.system.SharedFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

// Reads at most 8 files, keeping the total (including already used bytes) within 25 MB (26_214_400 bytes).
private fun AppViewModel.readAttachments(usedBytes: Long, uris: List<Uri>): List<Attachment> {
    // Budget left before this batch; e.g. usedBytes 20_000_000 leaves 6_214_400.
    var remaining = (26_214_400L - usedBytes).toInt()
    return uris.take(8).map { uri ->
        if (remaining <= 0) throw IllegalArgumentException("Keep the combined attachments below 25 MB.")
        val info = SharedFiles.info(getApplication<Application>(), uri)
        // Passes the remaining budget as the read limit.
        val bytes = SharedFiles.read(getApplication<Application>(), uri, remaining)
        remaining -= bytes.size
        Attachment(name = info.name, mime = info.mimeType, bytes = bytes)
    }
}

internal suspend fun AppViewModel.stageFiles(generation: Int, usedBytes: Long, uris: List<Uri>) {
    try {
        val loaded = withContext(Dispatchers.IO) { readAttachments(usedBytes, uris) }
        // Another conversation was opened during the read, so drop the files.
        if (generation != conversationGeneration) return
        val stagedBytes = loaded.sumOf { it.bytes.size.toLong() }
        // Recounted because the staged list may have changed while reading.
        val currentBytes = mutable.value.attachments.sumOf { it.bytes.size.toLong() }
        if (stagedBytes + currentBytes > 26_214_400L) {
            throw IllegalArgumentException("Keep the combined attachments below 25 MB.")
        }
        // Caps the merged list at 8, dropping the newest extras.
        mutable.update { it.copy(attachments = (it.attachments + loaded).take(8)) }
    } catch (error: Exception) {
        // Errors from a stale conversation are not shown.
        if (generation == conversationGeneration) {
            mutable.update { it.copy(error = error.message ?: "Could not read this attachment.") }
        }
    }
}
