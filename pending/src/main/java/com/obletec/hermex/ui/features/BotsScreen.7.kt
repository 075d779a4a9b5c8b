package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

fun submittedOf(state: MutableState<Boolean>): Boolean = state.value

fun setSubmitted(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun createdOf(state: MutableState<Boolean>): Boolean = state.value

fun setCreated(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorOf(state: MutableState<String?>): String? = state.value

// Dismissing is ignored while the dialog is busy.
fun dismissUnlessBusy(onDismiss: () -> Unit, busyState: MutableState<Boolean>) {
    if (!isBusy(busyState)) {
        onDismiss()
    }
}

/**
 * Form body of the create-bot dialog. Every input is disabled while savingState is true, so values
 * cannot change during a save. Validation uses profileName, which arrives separately from
 * nameState.
 */
@Composable
private fun BotCreateDialogContent(
    profileName: String,
    bots: List<JSONObject>,
    nameState: MutableState<String>,
    savingState: MutableState<Boolean>,
    descriptionState: MutableState<String>,
    modelState: MutableState<String>,
    shareState: MutableState<Boolean>,
    errorState: MutableState<String?>
) {
    // Height is capped at 470dp and the column scrolls, so long descriptions or models stay inside
    // the dialog.
    Column(
        modifier = Modifier.heightIn(max = 470.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        OutlinedTextField(
            value = profileNameOf(nameState),
            onValueChange = { setProfileName(nameState, it) },
            enabled = !isSaving(savingState),
            label = { Text("Name") },
            singleLine = true
        )
        // A blank profileName shows a prompt instead of an empty label.
        Text(
            "Profile: ${profileName.ifBlank { "Choose a name" }}",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall
        )
        OutlinedTextField(
            value = descriptionOf(descriptionState),
            onValueChange = { setDescription(descriptionState, it) },
            enabled = !isSaving(savingState),
            label = { Text("Description") },
            minLines = 2
        )
        OutlinedTextField(
            value = modelOf(modelState),
            onValueChange = { setModel(modelState, it) },
            enabled = !isSaving(savingState),
            label = { Text("Model") },
            minLines = 3
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Share host credentials",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            Switch(
                checked = shareCredentialsOf(shareState),
                onCheckedChange = { setShareCredentials(shareState, it) },
                enabled = !isSaving(savingState)
            )
        }
        Text(
            "Shared credentials stay on your host. The bot inherits the host's model setup.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Only shown once something is typed, so an empty form opens without an error.
        if (!validProfileName(profileName) && profileNameOf(nameState).isNotBlank()) {
            Text(
                "Use a name that produces a unique Profile slug; reserved names are unavailable.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Duplicates are matched on the passed-in profileName, not the typed name, against each
        // bot's "name" field. The warning is hidden while a save is in progress.
        if (!isSaving(savingState) && bots.any { it.text("name") == profileName }) {
            Text(
                "A bot with this Profile name already exists.",
                color = MaterialTheme.colorScheme.error
            )
        }
        // Nothing is shown when errorState holds null.
        errorOf(errorState)?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
