/*
 * Shows a modal bottom sheet form for adding or editing one server and hands the finished
 * ServerConfig to the caller. Each field lives in its own remembered state, seeded once from the
 * given server. On save the address is first run through normalizeServerAddress. Only when that
 * throws nothing are the header lines parsed into a map and the values copied onto the existing
 * server or a new one. The result then goes to onSave, and the sheet closes by calling onDismiss.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerKind
import com.obletec.hermex.data.normalizeServerAddress

/**
 * Adds a server ([server] null) or edits one: name, address, kind, username, password and extra
 * headers, one "Name: value" a line. An edit keeps the server's id, install id and browser sign-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerSheet(server: ServerConfig?, onDismiss: () -> Unit, onSave: (ServerConfig) -> Unit) {
    // The states are remembered without a key, so they are seeded only when the sheet first enters
    // composition; a different server passed in later does not reset the fields.
    var name by remember { mutableStateOf(server?.name.orEmpty()) }
    var address by remember { mutableStateOf(server?.url.orEmpty()) }
    var kind by remember { mutableStateOf(server?.kind ?: ServerKind.DIRECT) }
    var username by remember { mutableStateOf(server?.username.orEmpty()) }
    var password by remember { mutableStateOf(server?.password.orEmpty()) }
    // Headers are flattened to one "Name: value" line each, the same form the save handler parses
    // back; a server with no headers gives an empty text.
    var headers by remember { mutableStateOf(server?.headers.orEmpty().entries.joinToString("\n") { "${it.key}: ${it.value}" }) }
    // Holds the message of the last failed address check; null means no error is shown.
    var addressError by remember { mutableStateOf<String?>(null) }

    // skipPartiallyExpanded opens the sheet fully at once, so the whole form is reachable without
    // a half-open step.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(if (server == null) "Add server" else "Edit server", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
            // Editing the address clears the error at once, so the error state lasts only until
            // the user changes the text.
            OutlinedTextField(
                address, { address = it; addressError = null }, Modifier.fillMaxWidth(),
                label = { Text("Server address") }, singleLine = true, isError = addressError != null,
                supportingText = addressError?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // The index and the total count of 3 let itemShape round the outer ends of the
                // first and last segments; adding a kind means changing that count too.
                listOf(ServerKind.DIRECT to "Hermes", ServerKind.WEBUI to "Web UI", ServerKind.AUTO to "Detect").forEachIndexed { i, (value, label) ->
                    SegmentedButton(selected = kind == value, onClick = { kind = value }, shape = SegmentedButtonDefaults.itemShape(i, 3)) { Text(label) }
                }
            }
            OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Username (optional)") }, singleLine = true)
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Password (optional)") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            OutlinedTextField(headers, { headers = it }, Modifier.fillMaxWidth(), label = { Text("Extra headers (Name: value)") }, minLines = 2)
            Button(
                onClick = {
                    // The address is checked as the view model will check it, so its error shows here.
                    addressError = runCatching { normalizeServerAddress(address) }.exceptionOrNull()?.message
                    if (addressError == null) {
                        // Only lines with a colon count. The key is the text before the first
                        // colon and the value is everything after it, both trimmed, so "X-Token:
                        // a:b" gives "X-Token" to "a:b". Lines with an empty key are dropped, and
                        // a repeated key keeps its last line.
                        val extra = headers.lines().filter { ':' in it }
                            .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
                            .filterKeys { it.isNotEmpty() }
                        // An edit starts from the stored server so fields the form does not show
                        // stay as they were; a new server gets a fresh ServerConfig built from the
                        // typed name and address.
                        val values = server ?: ServerConfig(name = name, url = address)
                        // Name, address and username are trimmed but the password is kept as
                        // typed, so spaces around it survive; the address stored is the trimmed
                        // text, not the value normalizeServerAddress returned.
                        onSave(values.copy(name = name.trim(), url = address.trim(), kind = kind, username = username.trim(), password = password, headers = extra))
                        // The sheet closes itself only after onSave has run.
                        onDismiss()
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text("Save and connect") }
        }
    }
}
