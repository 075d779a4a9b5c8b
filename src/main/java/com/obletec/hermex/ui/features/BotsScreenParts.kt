/*
 * Holds small composable pieces for a bot list screen, each working on state the caller owns and
 * passes in as MutableState or MutableIntState. A dialog opens while its state holds a bot or a
 * true flag and closes when that state is cleared. A finished edit, creation or deletion
 * increments the shared reload counter, which the owning screen can watch to fetch the list again.
 * Deletion runs on the caller's coroutine scope and reports failures through the shared error
 * message.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Retrying from the error card increments reload rather than calling a fetch directly, so whatever
 * observes that counter does the reloading.
 */
@Composable
internal fun LazyItemScope.errorItem(
    errorMessage: MutableState<String?>,
    reload: MutableIntState,
) {
    FeatureError(errorMessage.value) { reload.intValue++ }
}

// Key of a bot row in the list.
internal fun botKey(bot: JSONObject): Any = text(bot, "name")

@Composable
internal fun BotNameField(nameText: MutableState<String>) {
    OutlinedTextField(
        value = nameText.value,
        onValueChange = { nameText.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Bot name") },
        singleLine = true,
    )
}

/**
 * The LazyItemScope receiver means this can only be used as lazy list item content.
 */
@Composable
private fun LazyItemScope.filterChipItem(filterSelected: MutableState<Boolean>) {
    FilterChip(
        selected = filterSelected.value,
        onClick = { filterSelected.value = !filterSelected.value },
        label = {
            Text(text = "Show hidden")
        },
    )
}

@Composable
private fun botListItemForEdit(
    client: HermesClient,
    editingBot: MutableState<JSONObject?>,
    reload: MutableIntState,
) {
    // The editor shows only while editingBot holds a row; dismissing clears it without a reload,
    // while a saved edit clears it and also bumps reload so the list is fetched again.
    editingBot.value?.let { current ->
        BotEditorDialog(
            client = client,
            row = current,
            onDismiss = { editingBot.value = null },
        ) {
            editingBot.value = null
            reload.intValue++
        }
    }
}

@Composable
private fun createBotSheetItem(
    client: HermesClient,
    roster: List<JSONObject>,
    sheetVisible: MutableState<Boolean>,
    reload: MutableIntState,
) {
    // Same pattern as the editor: visibility lives in sheetVisible, and only a completed creation
    // bumps reload.
    if (sheetVisible.value) {
        BotCreateDialog(
            client = client,
            roster = roster,
            onDismiss = { sheetVisible.value = false },
        ) {
            sheetVisible.value = false
            reload.intValue++
        }
    }
}

@Composable
private fun botDeletionItem(
    deletingBot: MutableState<JSONObject?>,
    client: HermesClient,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    deleting: MutableState<Boolean>,
    reload: MutableIntState,
) {
    // The confirm dialog shows while deletingBot holds a row and names the bot by its name field.
    deletingBot.value?.let { current ->
        AlertDialog(
            onDismissRequest = { deletingBot.value = null },
            title = { Text("Delete bot?") },
            text = { Text(text(current, "name")) },
            confirmButton = {
                Button(
                    onClick = {
                        deletingBot.value = null
                        scope.launch {
                            // The dialog was already closed before this coroutine started, so
                            // deleting is the only sign of the running call; it is true for the
                            // whole request and cleared after success or a reported failure.
                            deleting.value = true
                            runCatching {
                                client.deleteBot(current)
                            }.onSuccess {
                                // On success the list is fetched again through the reload counter
                                // rather than having the row removed locally.
                                reload.intValue++
                            }.onFailure { throwable ->
                                errorMessage.value = failure(throwable)
                            }
                            deleting.value = false
                        }
                    },
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { deletingBot.value = null }) {
                    Text("Cancel")
                }
            },
        )
    }
}
