package com.obletec.hermex.ui.features

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.UUID

// Reuses the id of an existing section with the same name, or makes a new one;
// a blank name clears the bot's section.
private fun saveManageSection(
    row: JSONObject?,
    nameState: MutableState<String>,
    sections: MutableState<List<JSONObject>>,
    scope: CoroutineScope,
    client: HermesClient,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    index: MutableIntState,
    selected: MutableState<JSONObject?>,
) {
    val name = manageSectionName(nameState).trim()
    // A match whose sectionId is empty is not reused, so a fresh id is made instead.
    val existingId = manageSections(sections)
        .firstOrNull { text(botLook(it), "sectionName") == name }
        ?.let { text(botLook(it), "sectionId") }
        ?.ifEmpty { null }
    // A new id is base-36 milliseconds plus five UUID characters; 1000 ms gives "rs".
    val sectionId = existingId ?: "sec-${System.currentTimeMillis().toString(36)}-${UUID.randomUUID().toString().take(5)}"
    // A blank name sends null for both fields, clearing the section whatever id was picked.
    organizeManageSection(
        scope = scope,
        client = client,
        busy = busy,
        error = error,
        index = index,
        row = row,
        body = body(
            "sectionId" to if (name.isBlank()) null else sectionId,
            "sectionName" to if (name.isBlank()) null else name,
        ),
    )
    setManageSelected(selected, null)
}


@Composable
private fun manageClearButton(selected: MutableState<JSONObject?>) {
    TextButton(onClick = { setManageSelected(selected, null) }) { Text(L.manageClear) }
}
