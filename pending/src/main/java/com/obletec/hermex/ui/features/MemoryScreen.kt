package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.HermesException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun MemoryScreen(client: HermesClient, profile: String, onBack: () -> Unit) {
    // Documents reset when the client or profile changes; the other state survives.
    var docs by remember(client, profile) { mutableStateOf(emptyList<MemoryDocument>()) }; var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }; var reload by remember { mutableIntStateOf(0) }
    var edit by remember { mutableStateOf<MemoryDocument?>(null) }; var text by remember { mutableStateOf("") }; var saving by remember { mutableStateOf(false) }
    var saveFailure by remember { mutableStateOf<String?>(null) }; var conflict by remember { mutableStateOf(false) }; val scope = rememberCoroutineScope()
    // Bumping reload reruns this load; docs keep their previous value if it fails.
    LaunchedEffect(client, profile, reload) { loading = true; error = null; try { docs = loadMemory(client, profile) } catch (e: Exception) { error = failure(e) } finally { loading = false } }
    FeatureFrame("Memory", profile, onBack, { reload++ }) { p ->
        LazyColumn(Modifier.padding(p).fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { FeatureError(error) { reload++ } }; if (loading) item { CircularProgressIndicator() }
            // Keys assume unique sections: memory, user and soul each appear at most once.
            items(docs, key = { it.section }) { doc ->
                Card(Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(0.dp)) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(doc.title, style = MaterialTheme.typography.titleMedium)
                    if (doc.path == null && doc.text.isBlank()) Text("No notes yet.", color = MaterialTheme.colorScheme.onSurfaceVariant) else Text(doc.text, maxLines = 6, overflow = TextOverflow.Ellipsis)
                    if (doc.readOnly) Text("This document is unavailable or too large.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    TextButton({ edit = doc; text = doc.text; saveFailure = null; conflict = false }) { Text(if (doc.path == null) "Edit Soul" else if (doc.text.isBlank()) "Add note" else "Edit") }
                } }
            }
            item { Text(if (client.isLegacy) "Changes update the documents on your host." else "Changes are used when the agent starts its next session.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
    }
    // The dialog cannot be dismissed while a save is in flight.
    edit?.let { doc -> AlertDialog(onDismissRequest = { if (!saving) edit = null }, title = { Text(doc.title) }, text = {
        Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().heightIn(min = 200.dp), readOnly = doc.readOnly, label = { Text("Content") })
            doc.limit?.let { limit -> Text("${text.length} / $limit characters", color = if (text.length > limit) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
            saveFailure?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Offered only after a save fails with a "changed by another process" message;
            // replaces the draft with the server's current text, discarding local edits. first()
            // throws if the section is gone, which shows as a save failure.
            if (conflict) TextButton({ scope.launch { try { val current = loadMemory(client, profile).first { it.section == doc.section }; edit = current; text = current.text; conflict = false; saveFailure = null } catch (e: Exception) { saveFailure = failure(e) } } }) { Text("Reload") }
        }
    }, confirmButton = { if (!doc.readOnly) TextButton({ scope.launch {
        saving = true; saveFailure = null; try {
            // Legacy documents can only be written through a file path; without one the save fails
            // before any request.
            val path = doc.path; if (client.isLegacy && path.isNullOrBlank()) throw IllegalStateException("This document is not available.")
            // The limit is enforced again here, so no request is sent for oversized text.
            val limit = doc.limit; if (limit != null && text.length > limit) throw IllegalStateException("This document exceeds its size limit.")
            // A blank path means the Soul document, which is written through the profile endpoint
            // instead of the file API.
            if (path.isNullOrBlank()) { val profileSegment = segment(profile); client.request("PUT", "/api/profiles/$profileSegment/soul", null, body("content" to text)) }
            else client.request("POST", "/api/fs/write-text", null, body("path" to path, "text" to text))
            // Closing the editor and bumping reload refetches the saved text from the host.
            edit = null; reload++
        } catch (e: Exception) { saveFailure = failure(e); conflict = saveFailure.orEmpty().contains("changed by another process") } finally { saving = false }
    } }, enabled = !saving && !conflict && (doc.limit == null || text.length <= doc.limit)) { Text(if (saving) "Saving…" else "Save") } }, dismissButton = { TextButton(onClick = { edit = null }, enabled = !saving) { Text("Cancel") } }) }
}

// Normalizes line endings and drops empty and duplicate §-separated entries.
fun canonicalMemory(text: String): String =
    text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        .split(Regex("(?m)^\\s*§\\s*$")).map(String::trim).filter(String::isNotEmpty)
        .distinct().joinToString("\n§\n")

private suspend fun loadMemory(client: HermesClient, profile: String): List<MemoryDocument> {
    if (!client.isLegacy) {
        val profiles = rows(client.call("profiles.list", body("include_sessions" to false)), "profiles")
        // Profiles are matched by name; a blank home path counts as unavailable.
        val home = profiles.firstOrNull { text(it, "name") == profile }?.let { text(it, "path") }?.ifBlank { null }
            ?: throw IllegalStateException("This Profile is no longer available.")
        val config = json(client.request("GET", "/api/config", mapOf("profile" to profile))).optJSONObject("memory") ?: JSONObject()
        val docs = listOf(
            Triple("memory", "Memory", "MEMORY.md"),
            Triple("user", "About you", "USER.md"),
        ).filter { (section, _, _) ->
            val enabledKey = if (section == "memory") "memory_enabled" else "user_profile_enabled"
            // Missing flags count as enabled; a disabled section is left out of the list entirely.
            flag(config, enabledKey, true)
        }.map { (section, title, file) ->
            val path = "${home.trimEnd('/')}/memories/$file"
            val read = readMemoryFile(client, path)
            // Binary or truncated reads become read-only, since saving the partial text would
            // overwrite the rest of the file.
            val truncated = flag(read, "binary") || flag(read, "truncated")
            // Missing limits default to 2200 for memory and 1375 for user; negative values are
            // clamped to 0.
            MemoryDocument(
                section, title, text(read, "text"),
                path, truncated, config.optInt(if (section == "memory") "memory_char_limit" else "user_char_limit", if (section == "memory") 2200 else 1375).coerceAtLeast(0),
            )
        }
        val soul = json(client.request("GET", "/api/profiles/${segment(profile)}/soul"))
        // Soul carries no path, so its saves go through the profile soul endpoint.
        return docs + MemoryDocument("soul", "Soul", text(soul, "content"))
    }
    // Legacy hosts return all three documents from a single request.
    val memory = json(client.request("GET", "/api/memory"))
    return listOf(MemoryDocument("memory", "Memory", text(memory, "memory")), MemoryDocument("user", "About you", text(memory, "user")), MemoryDocument("soul", "Soul", text(memory, "soul")))
}

private suspend fun readMemoryFile(client: HermesClient, path: String): JSONObject =
    try { json(client.request("GET", "/api/fs/read-text", mapOf("path" to path))) } catch (e: HermesException) {
        // A missing file is read as empty text, so the note can still be created on save; any
        // other error propagates.
        if (e.statusCode == 404) body("text" to "") else throw e
    }
