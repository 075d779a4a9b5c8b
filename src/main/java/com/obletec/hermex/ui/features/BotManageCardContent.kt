/*
 * Lays out one bot's management card inside a column: an identity row with the bot's face, title,
 * description and status pills, then a horizontally scrolling row of action buttons. Display text
 * and flags come from row and look. The pin and visibility buttons get click handlers built with
 * the scope, client and the shared busy, error and refresh states. Section and Delete hand the bot
 * to the caller through sectionFor, sectionName and deleting.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.BotManageCardContent(
    row: JSONObject,
    look: JSONObject,
    onOpen: ((String) -> Unit)?,
    scope: CoroutineScope,
    client: HermesClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    refresh: MutableIntState,
    sectionFor: MutableState<JSONObject?>,
    sectionName: MutableState<String>,
    deleting: MutableState<JSONObject?>
) {
    // Identity
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        FeatureBotFace(row)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(botTitle(row), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            // Falls back to the bot's name when the description is blank.
            Text(
                text(row, "description").ifBlank { text(row, "name") },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2
            )
            // The section pill shows only when look has a non-blank sectionName.
            if (text(look, "sectionName").isNotBlank()) StatusPill(text(look, "sectionName"))
        }
        // Hidden wins over Pinned, so at most one pill shows here; a bot flagged both hidden and
        // pinned shows only Hidden.
        if (flag(look, "hidden")) StatusPill("Hidden")
        else if (flag(look, "pinned")) StatusPill("Pinned")
    }
    // Actions: open, pin, visibility, section, remove, in a horizontally scrolling row.
    val cannotAct = busy.value
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Chat appears only when the caller supplies onOpen.
        if (onOpen != null) TextButton(onClick = OpenBotByName(onOpen, row), enabled = !cannotAct) {
            Text(text = "Chat")
        }
        TextButton(
            onClick = TogglePinned(scope, client, busy, error, refresh, row, look),
            enabled = !cannotAct
        ) { PinLabel(look) }
        TextButton(
            onClick = ToggleHidden(scope, client, busy, error, refresh, row, look),
            enabled = !cannotAct
        ) { HideLabel(look) }
        TextButton(onClick = AssignSection(row, look, sectionFor, sectionName), enabled = !cannotAct) {
            Text(text = "Section")
        }
        // The bot named "default" never gets a Delete button.
        if (text(row, "name") != "default") TextButton(onClick = { deleting.value = row }, enabled = !cannotAct) {
            Text(text = "Delete", color = MaterialTheme.colorScheme.error)
        }
    }
}
