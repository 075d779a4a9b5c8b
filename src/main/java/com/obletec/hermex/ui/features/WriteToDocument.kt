package com.obletec.hermex.ui.features

import android.content.Context
import android.net.Uri

internal fun writeToDocument(
    context: Context,
    destination: Uri,
    bytes: ByteArray,
) {
    // Mode "wt" truncates old content, and use closes the stream; a null stream throws
    // IllegalStateException.
    context.contentResolver.openOutputStream(destination, "wt")?.use { output -> output.write(bytes) }
        ?: error("The selected destination could not be opened.")
}
