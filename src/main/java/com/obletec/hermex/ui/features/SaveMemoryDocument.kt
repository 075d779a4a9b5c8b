/*
 * Saves an edited memory document after checking it against a fresh copy from the host, then
 * confirms the write by reading it back. The MutableState holders carry the UI state: saving
 * covers the whole call, saveError receives any failure message, and conflict is raised when the
 * host copy has diverged. On success, editing is cleared and refresh is bumped. Each check throws
 * through error, so a single catch reports every failure.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.HermesException

internal suspend fun saveMemoryDocument(
    client: HermesClient,
    profile: String,
    document: MemoryDocument,
    saving: MutableState<Boolean>,
    saveError: MutableState<String?>,
    draft: MutableState<String>,
    conflict: MutableState<Boolean>,
    editing: MutableState<MemoryDocument?>,
    refresh: MutableIntState,
) {
    saving.value = true
    saveError.value = null
    try {
        val latest = loadMemory(client, profile).firstOrNull { it.section == document.section } ?: error("This document is no longer available.")
        // Non-legacy, non-soul sections are normalized with canonicalMemory, so the checks below
        // use the exact text that gets written.
        val content = if (!client.isLegacy && document.section != "soul") canonicalMemory(draft.value) else draft.value
        if (latest.readOnly) error("The host now reports this file as read only.")
        // This is a conflict only when the host text differs from both the version the edit
        // started from and the draft. If the host already holds the draft text, the save goes
        // ahead.
        if (latest.content != document.content && latest.content != content) {
            conflict.value = true
            error("This document changed on the host. Your draft is preserved. Reload the server version before saving.")
        }
        // A null limit skips this check.
        if (latest.limit?.let { content.length > it } == true) error("Shorten this document to the host's character limit.")
        if (client.isLegacy) {
            client.request("POST", "/api/memory/write", body = body("section" to document.section, "content" to content))
        } else if (document.section == "soul") {
            client.request("PUT", "/api/profiles/" + segment(profile) + "/soul", body = body("content" to content))
        } else {
            val path = latest.path ?: error("The document is unavailable.")
            try {
                client.request("POST", "/api/fs/write-text", body = body("path" to path, "content" to content))
            } catch (e: Exception) {
                val http = e as? HermesException
                if (http?.statusCode == 400 && e.message?.contains("Parent directory does not exist") == true) {
                    // Create the missing parent directory, then retry the write once.
                    client.request("POST", "/api/files/mkdir", body = body("path" to path.substringBeforeLast('/')))
                    client.request("POST", "/api/fs/write-text", body = body("path" to path, "content" to content))
                } else {
                    throw e
                }
            }
        }
        // Reads the section back and requires an exact match with the text that was sent.
        val saved = loadMemory(client, profile).first { it.section == document.section }
        if (saved.content != content) error("The saved document could not be confirmed. Your draft is preserved.")
        editing.value = null
        // Changing refresh lets code that observes it reload.
        refresh.intValue++
    } catch (e: Exception) {
        saveError.value = e.failure()
    } finally {
        saving.value = false
    }
}
