/*
 * Lists a profile's environment keys fetched from the host and opens an editor to add, change or
 * remove one. A LaunchedEffect keyed on client, profile and a reload counter fetches /api/env,
 * maps each named row to an EnvironmentKey and tracks loading and error state. Refresh, retry and
 * a finished save all just bump that counter. The list is filtered by the search text and split
 * into set keys and catalog keys. The editor is driven by two shared states: which key is edited,
 * with null meaning a new one, and whether the dialog is shown.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import kotlinx.coroutines.launch

/** The profile's environment keys, values redacted by the host; a key is added, changed or removed in the editor. */
@Composable
fun EnvironmentScreen(client: HermesClient, profile: String, onBack: () -> Unit) {
    // Keyed on client and profile, so switching either drops the old list instead of showing it
    // under the new profile.
    var keys by remember(client, profile) { mutableStateOf<List<EnvironmentKey>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    val editor = remember { mutableStateOf<EnvironmentKey?>(null) }
    val showEditor = remember { mutableStateOf(false) }
    // Each change of client, profile or reload restarts this block, cancelling any fetch still
    // running.
    LaunchedEffect(client, profile, reload) {
        loading = true
        error = null
        try {
            // Rows without a name are skipped, since the name is the list key; a missing title
            // falls back to the name.
            keys = rows(client.request("GET", "/api/env", mapOf("profile" to profile)), "keys").filter { it.text("name").isNotBlank() }.map {
                EnvironmentKey(it.text("name"), it.text("title", it.text("name")), it.text("category"), it.text("description"),
                    it.flag("is_set"), it.text("preview"), it.flag("advanced"))
            }
        } catch (e: Exception) {
            // failure rethrows cancellation, so a fetch cancelled by a restart shows no error.
            error = failure(e)
        } finally {
            loading = false
        }
    }
    // The add action clears editor before showing the dialog, so it opens in new-key mode.
    FeatureFrame("Environment", profile, onBack, onRefresh = { reload++ }, actions = {
        IconButton(onClick = { editor.value = null; showEditor.value = true }) { Icon(Icons.Rounded.Add, "Add environment key") }
    }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Search providers and keys") }, singleLine = true) }
            item { FeatureError(error) { reload++ } }
            if (loading) item { FeatureLoading() }
            // The match ignores case and the spaces around the query; an empty query matches every
            // key, because every string contains the empty string.
            val visible = keys.filter { listOf(it.name, it.title, it.category, it.description).any { field -> field.contains(query.trim(), true) } }
            // Keys already set are listed first under Configured, the rest under the catalog
            // heading.
            val (configured, catalog) = visible.partition { it.isSet }
            if (configured.isNotEmpty()) item { Text("Configured", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall) }
            // Lazy list keys must be unique across the whole column, which relies on each name
            // appearing once in the fetched rows.
            items(configured.size, key = { configured[it].name }) { EnvironmentItemContent(configured, editor, showEditor, this, it) }
            if (catalog.isNotEmpty()) item { Text("Add from catalog", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall) }
            items(catalog.size, key = { catalog[it].name }) { EnvironmentItemContent(catalog, editor, showEditor, this, it) }
            item { Text(text = "Only keys in this Profile's .env are listed. Credentials inherited from the host environment or a provider sign-in can still work without appearing here.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
    }
    // Dismissing only hides the dialog; a save or removal also bumps reload to fetch the list
    // again.
    if (showEditor.value) EnvironmentEditor(client, profile, editor.value, { showEditor.value = false }) { showEditor.value = false; reload++ }
}

/** Sets a new value for [key], or names and sets a new key when it is null; a set key can be removed. */
@Composable
private fun EnvironmentEditor(client: HermesClient, profile: String, key: EnvironmentKey?, onDismiss: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The name is seeded again when a different key is passed; for a new key it starts empty and
    // gets its own field below.
    val name = remember(key) { mutableStateOf(key?.name.orEmpty()) }
    // The value field starts empty; the key's current value is never loaded into it, only a new
    // one is typed.
    val value = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    DisposableEffect(Unit) { ValueResetEffect(value) }
    // While busy, outside taps and back do nothing, and every button is disabled, so a running
    // request cannot be abandoned from the dialog.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(key?.title ?: "Add environment key") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The name field appears only when adding; an existing key's name cannot be
                // changed here.
                if (key == null) OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("Variable name") }, singleLine = true)
                OutlinedTextField(value.value, { value.value = it }, Modifier.fillMaxWidth(), enabled = !busy.value, label = { Text("New value") }, singleLine = true)
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // Remove is offered only for keys that are currently set.
                if (key?.isSet == true) TextButton({ scope.launch { deleteEnvironmentKey(client, key, profile, onSaved, busy, error, value) } }, enabled = !busy.value) {
                    Text(text = "Remove key", color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = { TextButton({ scope.launch { saveEnvironmentKey(client, profile, onSaved, busy, error, name, value) } }, enabled = !busy.value) { Text("Save") } },
        dismissButton = { TextButton(onDismiss, enabled = !busy.value) { Text("Cancel") } },
    )
}
