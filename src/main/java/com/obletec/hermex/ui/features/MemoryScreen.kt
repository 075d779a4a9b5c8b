/*
 * Loads a profile's memory documents, lists them, and lets the user edit one in a dialog that can
 * save it or reload it from the host. MemoryScreen keeps its UI state in remembered holders and
 * passes the holder objects, not their values, to the item, save and reload helpers so they can
 * change the dialog state and bump the reload counter. loadMemory picks one of two request shapes
 * by client.isLegacy. The newer shape resolves the profile's home folder, reads config flags and
 * limits, then reads each file. The legacy shape reads one combined endpoint.
 */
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
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.HermesException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun MemoryScreen(client: HermesClient, profile: String, onBack: () -> Unit) {
    // docs is keyed on client and profile, so switching either starts from an empty list; the
    // other state holders are not keyed and carry over.
    var docs by remember(client, profile) { mutableStateOf(emptyList<MemoryDocument>()) }; var loading by remember { mutableStateOf(true) }
    // reload is an effect key, so each increment from the refresh action or the error retry
    // restarts the load below.
    var error by remember { mutableStateOf<String?>(null) }; val reloadState = remember { mutableIntStateOf(0) }; var reload by reloadState
    // The raw MutableState objects are kept next to their delegated vars so helpers can write the
    // same state the dialog reads.
    val editState = remember { mutableStateOf<MemoryDocument?>(null) }; var edit by editState; val textState = remember { mutableStateOf("") }; var text by textState; val savingState = remember { mutableStateOf(false) }; var saving by savingState
    val saveFailureState = remember { mutableStateOf<String?>(null) }; var saveFailure by saveFailureState; val conflictState = remember { mutableStateOf(false) }; var conflict by conflictState; val scope = rememberCoroutineScope()
    // Runs on first composition and whenever client, profile or reload changes, cancelling the
    // previous run; the isActive check keeps a superseded run from clearing the loading flag the
    // newer run has set.
    LaunchedEffect(client, profile, reload) { loading = true; error = null; try { docs = loadMemory(client, profile) } catch (e: Exception) { error = failure(e) } finally { if (isActive) loading = false } }
    FeatureFrame("Memory", profile, onBack, { reload++ }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { FeatureError(error) { reload++ } }; if (loading) item(content = MemoryScreenSingletons.loadingItem)
            // Rows are keyed by section, so sections must be unique; loadMemory yields memory,
            // user and soul at most once each.
            items(docs.size, key = { docs[it].section }) { MemoryItemContent(docs, editState, textState, saveFailureState, conflictState, this, it) }
            item { Text(if (client.isLegacy) "Changes update the documents on your host." else "Changes are used when the agent starts its next session.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
    }
    // The dialog is open while edit is non-null; outside taps cannot close it during a save.
    edit?.let { doc -> AlertDialog(onDismissRequest = { if (!saving) edit = null }, title = { Text(doc.title) }, text = {
        Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().heightIn(min = 200.dp), readOnly = doc.readOnly, label = MemoryScreenSingletons.contentText)
            doc.limit?.let { limit -> Text("${text.length} / $limit characters", color = if (text.length > limit) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
            saveFailure?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            // Offered only after a save finds the host copy changed; replaces the draft with the
            // server's current text, discarding local edits.
            if (conflict) TextButton({ scope.launch { reloadMemoryDocument(client, profile, doc, editState, textState, conflictState, saveFailureState) } }, content = MemoryScreenSingletons.reloadButtonLabel)
        }
    }, confirmButton = { if (!doc.readOnly) TextButton({ scope.launch {
        // Save stays disabled while saving, during a conflict, or over the limit; with limit 2200,
        // a 2201-character draft cannot be saved.
        saveMemoryDocument(client, profile, doc, savingState, saveFailureState, textState, conflictState, editState, reloadState)
    } }, enabled = !saving && !conflict && (doc.limit == null || text.length <= doc.limit)) { Text(if (saving) "Saving…" else "Save") } }, dismissButton = { TextButton(onClick = { edit = null }, enabled = !saving, content = MemoryScreenSingletons.closeButtonLabel) }) }
}

// Normalizes line endings and drops empty and duplicate §-separated entries.
fun canonicalMemory(text: String): String =
    text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        .split(Regex("(?m)^\\s*§\\s*$")).map(String::trim).filter(String::isNotEmpty)
        .distinct().joinToString("\n§\n")

internal suspend fun loadMemory(client: HermesClient, profile: String): List<MemoryDocument> {
    if (!client.isLegacy) {
        // The profile's home is the path of the listed profile whose name matches; a missing
        // profile or blank path throws, which the screen shows through failure(e).
        val profiles = rows(client.call("profiles.list", body("include_sessions" to false)), "profiles")
        val home = profiles.firstOrNull { text(it, "name") == profile }?.let { text(it, "path") }?.ifBlank { null }
            ?: throw IllegalStateException("This Profile is no longer available.")
        // A missing memory object becomes an empty JSONObject, so every enabled flag falls back to
        // true and each limit to its default.
        val config = json(client.request("GET", "/api/config", mapOf("profile" to profile))).optJSONObject("memory") ?: JSONObject()
        val docs = listOf(
            Triple("memory", "Memory", "MEMORY.md"),
            Triple("user", "About you", "USER.md"),
        ).filter { (section, _, _) ->
            val enabledKey = if (section == "memory") "memory_enabled" else "user_profile_enabled"
            // A section is left out only when its flag is explicitly false.
            flag(config, enabledKey, true)
        }.map { (section, title, file) ->
            val path = "${home.trimEnd('/')}/memories/$file"
            val read = readMemoryFile(client, path)
            // Binary or truncated reads are flagged so the document is not treated as the whole
            // file.
            val truncated = flag(read, "binary") || flag(read, "truncated")
            // Limits come from config, defaulting to 2200 for memory and 1375 for user; negative
            // values are raised to 0.
            MemoryDocument(
                section, title, text(read, "text"),
                path, truncated, config.optInt(if (section == "memory") "memory_char_limit" else "user_char_limit", if (section == "memory") 2200 else 1375).coerceAtLeast(0),
            )
        }
        // Soul comes from its own endpoint and is appended last with no path or limit.
        val soul = json(client.request("GET", "/api/profiles/${segment(profile)}/soul"))
        return docs + MemoryDocument("soul", "Soul", text(soul, "content"))
    }
    // One request returns all three texts, so legacy documents carry no path, limit or truncation
    // flag.
    val memory = json(client.request("GET", "/api/memory"))
    return listOf(MemoryDocument("memory", "Memory", text(memory, "memory")), MemoryDocument("user", "About you", text(memory, "user")), MemoryDocument("soul", "Soul", text(memory, "soul")))
}

/**
 * A 404 reads as empty text, so a file that does not exist yet opens as an empty document; any
 * other failure propagates and fails the whole load.
 */
private suspend fun readMemoryFile(client: HermesClient, path: String): JSONObject =
    try { json(client.request("GET", "/api/fs/read-text", mapOf("path" to path))) } catch (e: HermesException) {
        if (e.statusCode == 404) body("text" to "") else throw e
    }
