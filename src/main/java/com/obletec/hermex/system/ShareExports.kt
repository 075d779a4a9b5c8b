/*
 * Writes export content to a file under the cache and wraps it in a send intent that grants read
 * access through a FileProvider.
 */
package com.obletec.hermex.system

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlin.text.Charsets

object ShareExports {
    fun text(context: Context, name: String, text: String, mimeType: String = "text/markdown"): Intent =
        bytes(context, name, text.toByteArray(Charsets.UTF_8), mimeType)

    fun bytes(context: Context, name: String, content: ByteArray, mimeType: String): Intent {
        val directory = File(context.cacheDir, "exports").apply { mkdirs() }
        // Keeps only the last path part and replaces other characters with underscores, so
        // ../a:b.md becomes a_b.md, then caps the name at 100 characters.
        val safeName = name.substringAfterLast('/').replace(Regex("""[^\p{L}\p{N} ._-]"""), "_")
            .take(100).ifBlank { "sommohermes-export" }
        // The millisecond prefix keeps repeated exports of one name apart.
        val local = File(directory, "${System.currentTimeMillis()}-$safeName")
        local.writeBytes(content)
        val export = FileProvider.getUriForFile(context, context.packageName + ".files", local)
        return Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, export)
            clipData = ClipData.newRawUri(safeName, export)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
