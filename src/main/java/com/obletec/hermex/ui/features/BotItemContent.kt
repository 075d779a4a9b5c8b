/*
 * Draws one bot's card in a lazy list from the JSONObject at a given index. The card shows the
 * bot's face, title, provider and model, and a status line built from the object that botLook
 * returns for the row. Tapping the card only stores the row in editor, and the delete icon only
 * stores it in deleting. No request is sent here, so editing and deleting happen wherever those
 * states are read.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obletec.hermex.data.HermesClient

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

private class BotItemContent(
    private val items: List<Any?>,
    private val editor: MutableState<JSONObject?>,
    private val onOpen: (JSONObject) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val client: HermesClient,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val refresh: MutableIntState,
    private val sectionFor: MutableState<String?>,
    private val sectionName: MutableState<String>,
    private val deleting: MutableState<JSONObject?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
    // Every item reached by index must be a JSONObject, or this cast throws a ClassCastException
    // while the row is composed.
    val row = items[index] as JSONObject
    val look = row.botLook()
    FeatureCard(
        onClick = remember(row) { { editor.value = row } }
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FeatureBotFace(row)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    row.botTitle(),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                // Blank values fall back to labels, so a provider of "" and a model of "gpt" gives
                // "No provider · gpt".
                Text(
                    "${look.text("provider").ifBlank { "No provider" }} · " +
                        look.text("model").ifBlank { "No model" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                // Only entries exactly equal to "0" are dropped, such as a channels text of "0".
                // The skill entry always carries its "Skills " prefix, so it stays even when the
                // count is 0.
                Text(
                    listOf(
                        look.text("gateway_running").ifBlank { "offline" },
                        look.text("channels"),
                        "Skills ${look.optInt("skill_count")}"
                    ).filter { it != "0" }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The profile named "default" gets no delete button, so it can't be marked for
            // deletion from this card.
            if (row.text("name") != "default") {
                IconButton(
                    onClick = {
                        deleting.value = row
                    },
                    Modifier.size(30.dp)
                ) { Icon(Icons.Rounded.Delete, "Delete bot") }
            }
        }
    }
    }
}
