/*
 * Shows a preview of one remote workspace file and offers Open, Save and Share actions for it. A
 * LaunchedEffect keyed on the client, profile, file and a retry counter loads the preview in one
 * of three ways. Raster images are downloaded and decoded into a bitmap. Other image, audio, video
 * and PDF types are only marked binary. Everything else is asked from the host as text. download()
 * keeps the fetched bytes in state under a mutex, so the preview, Save, Open and Share reuse one
 * successful transfer, and cachedFile() writes those bytes once to a private cache file that
 * FileProvider exposes. Legacy clients address files by relative path plus session id, while other
 * clients use the host path.
 */
package com.obletec.hermex.ui.features

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.text.format.Formatter
import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.HermesException
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Takes the text after the last dot and lowercases it with the root locale, so a name with no dot
 * gives an empty extension and ".gitignore" gives "gitignore".
 */
fun workspaceMimeType(name: String): String {
    val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT)
    if (ext in setOf(
            "md",
            "markdown",
            "swift",
            "kt",
            "kts",
            "py",
            "rs",
            "toml",
            "yaml",
            "yml",
            "log",
            "sh",
            "conf",
            "ini",
            "env",
            "gitignore"
        )
    ) {
        // The listed source and config extensions are forced to text/plain, so open, share and
        // save intents carry a text type instead of whatever MimeTypeMap returns for them, or the
        // octet-stream fallback.
        return "text/plain"
    }
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
}

/**
 * Returns a power-of-two downsample factor, doubling it until both scaled edges are within
 * longestEdge and the scaled pixel count is at most 4,194,304 (2048 × 2048). For example,
 * 6000×4000 fails at 1 and 2 and passes at 4 (1500×1000), so it returns 4. The product is computed
 * in Long to avoid Int overflow, and non-positive sizes return 1.
 */
fun boundedImageSample(width: Int, height: Int, longestEdge: Int = 2048): Int {
    var sample = 1
    while (width / sample > longestEdge ||
        height / sample > longestEdge ||
        width.toLong() / sample * (height.toLong() / sample) > 4_194_304
    ) {
        sample *= 2
    }
    return sample
}

@Composable
fun FilePreviewScreen(
    client: HermesClient,
    profile: String,
    file: WorkspaceFileReference,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The MIME type is remembered per file name and decides the preview path, the intent type and
    // the document type offered when saving.
    val mimeType = remember(file.name) { workspaceMimeType(file.name) }
    val knownBinary = mimeType.startsWith("image/") || mimeType.startsWith("audio/") ||
        mimeType.startsWith("video/") || mimeType == "application/pdf"
    // SVG is image/ but is left out here, so it falls into the knownBinary branch and gets no
    // inline preview.
    val rasterImage = mimeType.startsWith("image/") && mimeType != "image/svg+xml"
    // State keyed on client and file is reset whenever either one changes, so a new file never
    // shows the previous file's text, bytes, bitmap or export.
    var text by remember(client, file) { mutableStateOf<String?>(null) }
    var bytes by remember(file, client) { mutableStateOf<ByteArray?>(null) }
    var shareCache by remember(client, file) { mutableStateOf<File?>(null) }
    var bitmap by remember(client, file) { mutableStateOf<Bitmap?>(null) }
    var size by remember(client, file) { mutableStateOf<Long?>(null) }
    var loading by remember(client, file) { mutableStateOf(true) }
    // busy, error, notice and retry are not keyed, so they survive a change of file.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var binary by remember(client, file) { mutableStateOf(false) }
    var truncated by remember(client, file) { mutableStateOf(false) }
    // Incremented by the error view's retry action; because it is a LaunchedEffect key, each
    // increment reruns the preview load.
    var retry by remember { mutableIntStateOf(0) }
    // One mutex per client and file makes concurrent callers of download() wait for each other,
    // and a later caller returns the bytes the first one stored.
    val mutex = remember(client, file) { Mutex() }

    // Returns the cached bytes when present. Otherwise it checks the legacy session, fetches with
    // a 25 MiB limit (26,214,400 bytes), and checks the session again before storing. The early
    // return inside withLock is non-local, and the lock is still released.
    suspend fun download(): ByteArray = mutex.withLock {
        bytes?.let { return it }
        if (client.isLegacy && client.currentSession?.id != file.legacySessionId) {
            // For legacy clients the file belongs to a specific session, so the download is
            // refused when the currently open session is a different one.
            error("This session is no longer open. Reopen its workspace to download the file.")
        }
        val endpointPath = if (client.isLegacy) file.relativePath else file.hostPath
        val data = try {
            client.download(endpointPath, profile, 25L * 1024 * 1024, file.legacySessionId)
        } catch (err: HermesException) {
            // A host error whose message says "too large" is rethrown as a clearer limit message,
            // and any other HermesException propagates unchanged.
            if (err.message?.contains("too large", ignoreCase = true) == true) {
                error("This file exceeds the 25 MiB mobile download limit.")
            }
            throw err
        }
        // Stops here if the caller was cancelled during the transfer, so a cancelled call writes
        // no state.
        currentCoroutineContext().ensureActive()
        // Checked again because the active session can change while the transfer is running.
        if (client.isLegacy && client.currentSession?.id != file.legacySessionId) {
            error("The active session changed before this file finished downloading.")
        }
        bytes = data
        // The real byte count replaces any size the host reported earlier.
        size = data.size.toLong()
        data
    }

    // Reuses the export written earlier for this file; otherwise it downloads the bytes and writes
    // them under cache/exports/<random UUID>/ on the IO dispatcher.
    suspend fun cachedFile(): File {
        shareCache?.let { return it }
        val data = download()
        val exported = withContext(Dispatchers.IO) {
            // Keep friendly names while avoiding collisions between same-named files.
            val directory = File(context.cacheDir, "exports/${UUID.randomUUID()}")
            // mkdirs() also returns false when the directory already exists, so failure is
            // reported only when the path is not a directory afterwards.
            if (!directory.mkdirs() && !directory.isDirectory) error("Could not prepare this file for sharing.")
            // Keeps only the last path segment for either separator, replaces NUL characters and
            // caps the name at 180 characters. For example, "a/b\\c.txt" becomes "c.txt", and a
            // blank result becomes "file".
            val name = file.name.substringAfterLast('/').substringAfterLast('\\')
                .replace('\u0000', '_').take(180)
            File(directory, name.ifBlank { "file" }).also { it.writeBytes(data) }
        }
        shareCache = exported
        return exported
    }

    // Opens the exported file with ACTION_VIEW, or shares it through ACTION_SEND in a chooser.
    // busy is held for the whole operation, and failures are shown as errors.
    fun openOrShare(open: Boolean) {
        scope.launch {
            busy = true
            error = null
            notice = null
            try {
                val cached = cachedFile()
                // getUriForFile needs a manifest-declared provider with this authority whose paths
                // cover the exports cache directory; otherwise it throws, and the generic catch
                // reports it.
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", cached)
                val intent = if (open) {
                    Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType)
                } else {
                    Intent(Intent.ACTION_SEND).apply {
                        type = mimeType
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_SUBJECT, file.name)
                    }
                }.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply {
                    clipData = ClipData.newRawUri(file.name, uri)
                }
                context.startActivity(if (open) intent else Intent.createChooser(intent, "Share file"))
            } catch (_: ActivityNotFoundException) {
                error = "No installed app can open this file type. Save or share it instead."
            } catch (err: Exception) {
                error = failure(err)
            } finally {
                busy = false
            }
        }
    }

    // The system document picker suggests the MIME type; a null URI means the user cancelled, and
    // nothing happens.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(mimeType)
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            error = null
            notice = null
            try {
                // Reuses bytes already downloaded for the preview or a share, so saving an image
                // that is already shown does not fetch it again.
                val data = download()
                withContext(Dispatchers.IO) {
                    writeToDocument(context, uri, data)
                }
                notice = "Saved."
            } catch (err: Exception) {
                error = failure(err)
            } finally {
                busy = false
            }
        }
    }

    // Reruns, cancelling any earlier run, whenever the client, profile, file or retry counter
    // changes.
    LaunchedEffect(client, profile, file, retry) {
        loading = true
        error = null
        notice = null
        try {
            // Raster images are fetched in full, up to the download limit, and decoded off the
            // main thread; any decode failure becomes null.
            if (rasterImage) {
                val data = download()
                bitmap = withContext(Dispatchers.Default) {
                    try {
                        // Bound both dimensions and total pixels before decoding.
                        decodeBoundedBitmap(data)
                    } catch (_: Exception) {
                        null
                    }
                }
                // A failed decode falls back to the binary state, with a notice pointing to the
                // file actions.
                if (bitmap == null) {
                    binary = true
                    notice = "This image format cannot be previewed on this device. Open, save or share the original file."
                }
            } else if (knownBinary) {
                binary = true
            } else if (client.isLegacy) {
                // Legacy hosts read by session id and relative path, so a file without a session
                // fails before any request is made.
                val legacySessionId = file.legacySessionId
                    ?: error("Open a session to view its files.")
                val root = client.request(
                    "GET",
                    "/api/file",
                    mapOf("session_id" to legacySessionId, "path" to file.relativePath)
                ).json()
                // Any non-blank error field from the host is replaced by one generic message.
                if (root.text("error").isNotBlank()) error("The host could not preview this file.")
                // The file counts as binary if the host flags it or returns a null content field.
                binary = root.flag("binary", false) || root.isNull("content")
                // The size comes from byteSize if present and non-null, then from size; if neither
                // is present it stays null.
                size = listOf("byteSize", "size").firstNotNullOfOrNull { key ->
                    if (root.has(key) && !root.isNull(key)) root.optLong(key) else null
                }
                if (!binary) {
                    val raw = root.text("content")
                    // Keeps at most 32,768 characters (characters, not bytes). A 40,000-character
                    // reply shows its first 32,768 and sets truncated, as does a host-reported
                    // truncated flag.
                    text = raw.take(32 * 1024)
                    truncated = root.flag("truncated", false) || raw.length > 32 * 1024
                }
            } else {
                // Non-legacy hosts read by host path and return the body in the text field;
                // otherwise the handling matches the legacy branch.
                val root = client.request(
                    "GET",
                    "/api/fs/read-text",
                    mapOf("path" to file.hostPath)
                ).json()
                if (root.text("error").isNotBlank()) error("The host could not preview this file.")
                binary = root.flag("binary", false) || root.isNull("text")
                size = listOf("byteSize", "size").firstNotNullOfOrNull { key ->
                    if (root.has(key) && !root.isNull(key)) root.optLong(key) else null
                }
                if (!binary) {
                    val raw = root.text("text")
                    text = raw.take(32 * 1024)
                    truncated = root.flag("truncated", false) || raw.length > 32 * 1024
                }
            }
        } catch (err: Exception) {
            error = failure(err)
        } finally {
            // Cleared in finally, so the buttons are enabled again even after a failure.
            loading = false
        }
    }

    FeatureFrame(file.name, "File", onBack = onBack) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top) {
                    Text(
                        file.relativePath,
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // The size appears only once it is known, either from the host's reply or
                    // after a download.
                    size?.let {
                        Text(
                            Formatter.formatShortFileSize(context, it),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                // Retrying bumps retry, which restarts the LaunchedEffect.
                FeatureError(error) { retry += 1 }
                if (loading || busy) FeatureLoading()
                bitmap?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = file.name,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp, max = 560.dp),
                        contentScale = ContentScale.Fit
                    )
                }
                text?.let {
                    SelectionContainer {
                        Text(
                            it,
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
                if (truncated) {
                    Text(
                        "Text preview is truncated. Save or share to download the complete file.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // The placeholder appears only after loading finishes and when no bitmap was
                // decoded; its wording is chosen from the MIME type.
                if (binary && bitmap == null && !loading) {
                    Text(
                        when {
                            mimeType.startsWith("audio/") -> "Open this audio file in a player."
                            mimeType.startsWith("video/") -> "Open this video in a player."
                            mimeType == "application/pdf" -> "Open this PDF in a viewer."
                            else -> "No inline preview is available for this file type."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                notice?.let {
                    Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // All three actions are disabled while a load or another action is running, so
                // they cannot start on top of one another from the UI.
                OutlinedButton(
                    onClick = { openOrShare(open = true) },
                    enabled = !busy && !loading,
                    modifier = Modifier.weight(1f)
                ) {
                    Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null,
                        modifier = Modifier.size(18.dp))
                    Text("Open", modifier = Modifier.padding(start = 6.dp))
                }
                OutlinedButton(
                    onClick = { saveLauncher.launch(file.name) },
                    enabled = !busy && !loading,
                    modifier = Modifier.weight(1f)
                ) {
                    Icon(Icons.Outlined.Download, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text("Save", modifier = Modifier.padding(start = 6.dp))
                }
                FilledTonalButton(
                    onClick = { openOrShare(open = false) },
                    enabled = !busy && !loading,
                    modifier = Modifier.weight(1f)
                ) {
                    Icon(Icons.Outlined.Share, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text("Share", modifier = Modifier.padding(start = 6.dp))
                }
            }
        }
    }
}
