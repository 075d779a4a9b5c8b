package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// The editor dialog's title, its body (name, second and third text fields, avatar color
// chips, profile line and error text) and the small state helpers they use.

internal fun readThirdText(state: MutableState<String>): String {
    return state.value
}

internal fun readColorText(state: MutableState<String>): String {
    return state.value
}

private fun readSaving(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setSaving(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun readEditError(state: MutableState<String?>): String? {
    return state.value
}

// Dismissing is ignored while a save is in progress.
internal fun dismissUnlessSaving(onDismiss: () -> Unit, saving: MutableState<Boolean>) {
    // While the saving flag is true, onDismiss is not called.
    if (!readSaving(saving)) {
        onDismiss()
    }
}

@Composable
internal fun botEditorTitle(bot: JSONObject) {
    // The title comes from bot only, so it stays fixed while the name field is edited.
    Text("Edit ${botTitle(bot)}")
}

@Composable
internal fun botEditorBody(
    nameText: MutableState<String>,
    secondText: MutableState<String>,
    thirdText: MutableState<String>,
    bot: JSONObject,
    colorText: MutableState<String>,
    editError: MutableState<String?>
) {
    // The body is capped at 470dp and scrolls vertically, so tall fields scroll inside the dialog
    // instead of growing it without limit.
    Column(Modifier.heightIn(max = 470.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        OutlinedTextField(readNameText(nameText), onValueChange = { setNameText(nameText, it) }, label = { Text("Name") }, singleLine = true)
        OutlinedTextField(readSecondText(secondText), onValueChange = { setSecondText(secondText, it) }, label = { Text("AI agent") }, minLines = 2)
        OutlinedTextField(readThirdText(thirdText), onValueChange = { setThirdText(thirdText, it) }, label = { Text("AI model") }, minLines = 4)
        Text("Avatar color", style = MaterialTheme.typography.labelMedium)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // Selection is compared without case, so a stored color such as "#a8f0ca" still marks
            // its chip as selected. A color outside this list leaves every chip unselected.
            listOf("#A8F0CA", "#F97316", "#FBBF24", "#38BDF8", "#A78BFA", "#F472B6").forEach { rgb ->
                FilterChip(
                    selected = readColorText(colorText).equals(rgb, ignoreCase = true),
                    onClick = { selectColor(rgb, colorText) },
                    label = { colorChipContent(rgb) }
                )
            }
        }
        // This line reads "name" from bot, not from nameText, so it shows the stored value and
        // does not follow unsaved edits.
        Text("Profile: ${bot.text("name")}. Changes affect this bot on every client.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // The error line appears only while editError is non-null.
        readEditError(editError)?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
