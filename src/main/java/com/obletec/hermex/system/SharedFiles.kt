package com.obletec.hermex.system

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream

/** Reads files picked or shared into the app through their content URIs. */
object SharedFiles {
    data class Info(val name: String, val mimeType: String)

    fun info(context: Context, uri: Uri): Info {
        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment ?: "attachment"
        return Info(name, context.contentResolver.getType(uri) ?: "application/octet-stream")
    }

    /** Throws when the file holds more than [limit] bytes. */
    fun read(context: Context, uri: Uri, limit: Int): ByteArray {
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            // Reads at most one byte past the limit, so an oversized file is never held whole.
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (out.size() <= limit) {
                val count = input.read(buffer, 0, minOf(buffer.size, limit + 1 - out.size()))
                if (count < 0) break
                out.write(buffer, 0, count)
            }
            out.toByteArray()
        } ?: throw IllegalArgumentException("Could not read this attachment.")
        if (bytes.size > limit) throw IllegalArgumentException("Keep the combined attachments below 25 MB.")
        return bytes
    }
}
