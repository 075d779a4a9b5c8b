package com.obletec.hermex.ui.features

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun botEditorSaveButton(
    scope: CoroutineScope,
    botJson: MutableState<JSONObject?>,
    client: HermesClient,
    bot: JSONObject,
    model: MutableState<String>,
    model2: MutableState<String>,
    name: MutableState<String>,
    confirmDiscard: MutableState<Boolean>,
    onOpenBot: () -> Unit,
    saving: MutableState<Boolean>,
    baseline: MutableState<String>
) {
    TextButton(
        onClick =
            remember(scope, botJson, client, bot, model, model2, name, confirmDiscard,
        onOpenBot) {
        {
            // The save runs in the composition's scope, so it is cancelled if this button leaves
            // the composition before the save finishes.
            scope.launch {
                saveBotEditor(
                    client, bot, onOpenBot, saving, baseline, botJson, model, model2,
                    name, confirmDiscard
                )
            }
        } },
        enabled =
            readBotJson(botJson) != null && !readSaving(saving) &&
                    readText(name).isNotBlank()
    ) { Text(if (readSaving(saving)) "Saving…" else "Save") }
}

@Composable
private fun botEditorCancelButton(onDismiss: () -> Unit, saving: MutableState<Boolean>) {
    // Cancel is disabled during a save so the dialog cannot close mid-request.
    TextButton(onClick = onDismiss, enabled = !readSaving(saving)) { Text("Cancel") }
}

private fun selectColor(text: String, colorText: MutableState<String>) {
    writeText(colorText, text)
}

@Composable
private fun colorSwatch(hex: String) {
    // parseColor accepts only forms like "#RRGGBB" or "#AARRGGBB" and throws
    // IllegalArgumentException on anything else, so hex must already be well-formed.
    Box(Modifier.size(18.dp).background(Color(AndroidColor.parseColor(hex)), CircleShape))
}

@Composable
private fun BotCreateDialog(
    client: HermesClient,
    roster: List<JSONObject>,
    onDismiss: () -> Unit,
    created: () -> Unit,
) {
    // Form state lives only as long as this dialog's composition and starts empty again on the
    // next open.
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf("") }
    val copyConfig = remember { mutableStateOf(true) }
    val working = remember { mutableStateOf(false) }
    val createError = remember { mutableStateOf(false) }
    val creating = remember { mutableStateOf(false) }
    val createFailed = remember { mutableStateOf(false) }
    val sourceJson = remember { mutableStateOf<JSONObject?>(null) }
    val nameText = nameOf(name)
    // Recomputed from the current name on every recomposition, so the slug always tracks what the
    // user typed.
    val slug = profileSlug(nameText)
    // Create work launched here is cancelled when the dialog leaves the composition.
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = remember(onDismiss) { { dismissAndReset(onDismiss, working) } },
        title = { Text("Create your own bot", fontWeight = FontWeight.SemiBold) },
        text = { rosterBody(slug, roster, name, createError, description, avatarUrl, copyConfig, sourceJson) },
        confirmButton = {
            confirmCreate(
                scope, client, slug, created, roster, working, sourceJson, creating,
                createError, description, avatarUrl, copyConfig, createFailed, name
            )
        },
        dismissButton = { dismissActions(onDismiss, working, createError) },
    )
}

private fun nameOf(name: MutableState<String>): String {
    return name.value
}

private fun descriptionOf(description: MutableState<String>): String {
    return description.value
}

private fun avatarOf(avatarUrl: MutableState<String>): String {
    return avatarUrl.value
}

private fun isFlagged(copyConfig: MutableState<Boolean>): Boolean {
    return copyConfig.value
}

private fun setFlagged(copyConfig: MutableState<Boolean>, value: Boolean) {
    copyConfig.value = value
}

private fun isPinned(working: MutableState<Boolean>): Boolean {
    return working.value
}

private fun setPinned(working: MutableState<Boolean>, value: Boolean) {
    working.value = value
}

private fun isHidden(createError: MutableState<Boolean>): Boolean {
    return createError.value
}

private fun setHidden(createError: MutableState<Boolean>, value: Boolean) {
    createError.value = value
}
