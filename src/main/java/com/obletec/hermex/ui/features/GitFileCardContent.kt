/*
 * Renders one changed file inside a card column: its name, the added and removed line counts from
 * its JSON entry, and a Staged pill when the file is staged. For the uncommitted scope it also
 * shows stage and discard buttons, both disabled while busy. Staging runs GitStageAction on click,
 * while discard hands the name, root and confirm holder to GitDiscardAction.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obletec.hermex.data.HermesClient

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

@Composable
internal fun ColumnScope.GitFileCardContent(
    name: String,
    file: JSONObject,
    staged: Boolean,
    scopeName: MutableState<String>,
    coroutine: CoroutineScope,
    client: HermesClient,
    root: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    refresh: MutableIntState,
    confirm: MutableState<Pair<String, JSONObject>?>,
) {
    Text(text = name, fontWeight = FontWeight.SemiBold)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // optInt yields 0 for a missing key, so an entry without counts shows +0 −0.
        Text(
            text = "+${file.optInt("added")}  −${file.optInt("removed")}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary
        )
        // SpaceBetween pushes the pill to the row's far end.
        if (staged) StatusPill("Staged")
    }
    // Per-file actions are only offered for uncommitted changes
    if (scopeName.value == "uncommitted") Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        TextButton(
            onClick = remember(coroutine, client, staged, root, name) {
                {
                    // GitStageAction is built on each click and invoked at once; busy, error and
                    // refresh are not remember keys, so the lambda keeps the instances captured
                    // when its keys last changed.
                    GitStageAction(staged, name, root, coroutine, client, busy, error, refresh)()
                }
            },
            enabled = !busy.value,
        ) { GitStageLabel(staged) }
        TextButton(
            onClick = remember(name, root) { GitDiscardAction(name, root, confirm) },
            enabled = !busy.value,
        ) {
            Text(
                "Discard",
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
