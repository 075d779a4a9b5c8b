package com.obletec.hermex.ui.features

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.obletec.hermex.data.HermesClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

private suspend fun saveFilePreview(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    downloadLock: Mutex,
    client: HermesClient,
    file: WorkspaceFileReference,
    profile: String?,
    bytes: MutableState<ByteArray?>,
    size: MutableState<Long?>,
    context: Context,
    destination: Uri,
) {
    // Clear earlier messages so only this attempt's outcome shows.
    busy.value = true
    error.value = null
    notice.value = null
    try {
        val source = downloadFilePreview(downloadLock, client, file, profile, bytes, size)
        // Content resolver writes block, so they run on the IO dispatcher.
        withContext(Dispatchers.IO) { writeFilePreview(context, destination, source) }
        notice.value = "File saved."
    } catch (exception: Exception) {
        error.value = exception.failure()
    } finally {
        // Cleared on success and failure alike, so busy never stays set.
        busy.value = false
    }
}
