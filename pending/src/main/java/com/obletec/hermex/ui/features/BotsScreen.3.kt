package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun BotsManageScreen(client: HermesClient, onOpen: (JSONObject) -> Unit) {
    val scope = rememberCoroutineScope()
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only ever incremented; each bump asks for a reload.
    var refresh by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    var showHidden by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Expansion is matched by id rather than by object, so the same bot stays expanded after a
    // reload brings new JSONObject instances.
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var creating by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var deleting by remember { mutableStateOf<JSONObject?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }


    FeatureFrame(
        title = "Bots",
        onRefresh = remember { { refresh++ } },
        actions = {
            IconButton(
                onClick = { creating = true },
                enabled = !busy && !client.isLegacy
            ) {
                Icon(Icons.Default.Add, contentDescription = "Add bot")
            }
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                error?.let { message ->
                    FeatureError(message, onRetry = { refresh++ })
                }
            }
            // Shown for list loads and look updates alike.
            if (loading || busy) {
                item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            }
            // An empty query matches every row, since contains("") is true. So this message
            // appears only when there are no bots, when every bot is hidden, or when a search
            // matches nothing, and never while loading or beside an error.
            if (!loading && visible.isEmpty() && error == null) {
                item { Text("No bots yet") }
            }
            // Keys are bot ids, so two rows with the same id would make the lazy list throw. The
            // list is already sorted with pinned bots first (true sorts above false when
            // descending), then by lower-cased title.
            items(visible, key = { it.text("id") }) { row ->
                BotManageRow(
                    row = row,
                    expanded = selected?.text("id") == row.text("id"),
                    enabled = !busy,
                    onOpen = { onOpen(row) },
                    onExpand = { selected = row },
                    onToggleHidden = {
                        organize(row, JSONObject().put("hidden", !botLook(row).flag("hidden")))
                    },
                    onEdit = { editing = row },
                    onDelete = { deleting = row }
                )
            }
        }
    }
}
