package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.launch
import org.json.JSONObject

// Lists the bot profiles on the host and hosts the create, edit, delete and rename dialogs.
@Composable
fun BotsManageScreen(client: HermesClient, onBack: () -> Unit, onOpen: ((String) -> Unit)? = null) {
    // Keyed on client so switching hosts clears the old host's list; the other dialog state is not
    // reset.
    val rows = remember(client) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val reload = remember { mutableIntStateOf(0) }
    val search = remember { mutableStateOf("") }
    val showHidden = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val showCreate = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf<JSONObject?>(null) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    val draftName = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Bumping reload is the only refresh path: the pull action, retry, and every successful
    // create, edit, delete or rename re-run this fetch.
    LaunchedEffect(client, reload.intValue) {
        // Clearing error here lets a retry or refresh replace the error panel that a failed delete
        // or rename leaves behind.
        loading.value = true; error.value = null
        try {
            // On a legacy host this always ends in the error panel, and the New bot button stays
            // disabled.
            if (client.isLegacy()) throw IllegalStateException("Bot management requires a direct Hermes host.")
            // Profiles with a blank name are dropped because the name is the only key sent to
            // profiles.delete and profiles.rename.
            rows.value = rows(client.call("profiles.list", body("include_sessions" to true)), "profiles")
                .filter { text(it, "name").isNotBlank() }
        } catch (e: Exception) { error.value = failure(e) } finally { loading.value = false }
    }
    FeatureFrame("Manage bots", "Profiles on your Hermes host", onBack, { reload.intValue++ }, {
        TextButton({ showCreate.value = true }, enabled = !client.isLegacy() && !busy.value) { Text("New bot") }
    }) { pad ->
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                SearchBox(search.value, { search.value = it }, "Search bots")
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 84.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Loading wins over error and error over empty, so a failed reload hides the
                    // previous list.
                    when {
                        loading.value -> item { Loading() }
                        error.value != null -> item { ErrorPanel(error.value!!) { reload.intValue++ } }
                        rows.value.isEmpty() -> item { Empty("No bots found", "Create a bot to give the AI a dedicated role.") }
                        else -> {
                            val query = search.value.trim().lowercase()
                            // Search matches anywhere in the profile's JSON text, including key
                            // names, so a query such as "name" keeps every row.
                            items(rows.value.filter { query.isBlank() || it.toString().lowercase().contains(query) }) { bot ->
                                BotRow(bot, onClick = {
                                    draftName.value = text(bot, "name")
                                    selected.value = bot
                                }, onEdit = { editing.value = bot }, onDeleteRequest = { pendingDelete.value = bot })
                            }
                        }
                    }
                }
            }
        }
    }
    editing.value?.let { bot ->
        BotEditorDialog(client, bot, { editing.value = null }, {
            editing.value = null
            reload.intValue++
        })
    }
    if (showCreate.value) {
        val existing = rows.value
        BotCreateDialog(client, existing, { showCreate.value = false }, {
            showCreate.value = false
            reload.intValue++
        })
    }
    pendingDelete.value?.let { bot ->
        ConfirmAction("Delete ${botTitle(bot)}?", "Permanently deletes this bot's Profile on your host: instructions, settings, skills, saved keys and chat history. Hiding preserves everything. This cannot be undone.", "Delete bot", { pendingDelete.value = null }, {
            // Cleared first so the confirm dialog cannot fire a second delete for the same bot.
            pendingDelete.value = null
            scope.launch {
                busy.value = true
                try {
                    client.call("profiles.delete", body("name" to text(bot, "name")))
                    reload.intValue++
                } catch (e: Exception) { error.value = failure(e) } finally { busy.value = false }
            }
        })
    }
    // Row clicks seed draftName with the bot's current name before this dialog opens.
    selected.value?.let { bot ->
        AlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = {
                val name = draftName.value.trim()
                TextButton({
                    // The dialog closes before the call, so a failure shows only in the list's
                    // error panel.
                    selected.value = null
                    scope.launch {
                        busy.value = true
                        try {
                            // Rename is enabled only for a trimmed, non-blank name that no listed
                            // bot has, which also blocks renaming to the current name.
                            client.call("profiles.rename", body("name" to text(bot, "name"), "new_name" to name))
                            reload.intValue++
                        } catch (e: Exception) { error.value = failure(e) } finally { busy.value = false }
                    }
                }, enabled = !busy.value && name.isNotBlank() && rows.value.none { text(it, "name") == name }) { Text("Rename") }
            },
            dismissButton = { TextButton({ selected.value = null }) { Text("Cancel") } },
            title = { Text("Rename bot") },
            text = { OutlinedTextField(draftName.value, { draftName.value = it }, singleLine = true) }
        )
    }
}
