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

@Composable
private fun LazyItemScope.errorItem(
    errorMessage: MutableState<String>,
    retryCount: MutableIntState,
) {
    FeatureError(errorMessage.value) { retryCount.intValue++ }
}

// Key of a bot row in the list.
private fun botKey(bot: JSONObject): Any = text(bot, "name")

@Composable
private fun LazyItemScope.nameFieldItem(nameText: MutableState<String>) {
    OutlinedTextField(
        value = nameText.value,
        onValueChange = { nameText.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Bot name") },
        singleLine = true,
    )
}

@Composable
private fun LazyItemScope.filterChipItem(filterSelected: MutableState<Boolean>) {
    FilterChip(
        selected = filterSelected.value,
        onClick = { filterSelected.value = !filterSelected.value },
        label = {},
    )
}

@Composable
private fun botListItemForEdit(
    editingBot: MutableState<JSONObject?>,
    retryCount: MutableIntState,
) {
    editingBot.value?.let { current ->
        EditBotSheet(
            initialBot = current,
            onDismiss = { editingBot.value = null },
        ) {
            editingBot.value = null
            retryCount.intValue++
        }
    }
}

@Composable
private fun createBotSheetItem(
    sheetVisible: MutableState<Boolean>,
    retryCount: MutableIntState,
) {
    if (sheetVisible.value) {
        CreateBotSheet(
            onDismiss = { sheetVisible.value = false },
        ) {
            sheetVisible.value = false
            retryCount.intValue++
        }
    }
}

@Composable
private fun botDeletionItem(
    deletingBot: MutableState<JSONObject?>,
    client: HermesClient,
    scope: CoroutineScope,
    errorMessage: MutableState<String>,
    deleting: MutableState<Boolean>,
    retryCount: MutableIntState,
) {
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
                            deleting.value = true
                            runCatching {
                                client.deleteBot(current)
                            }.onSuccess {
                                retryCount.intValue++
                            }.onFailure { throwable ->
                                errorMessage.value = friendlyError(throwable)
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
