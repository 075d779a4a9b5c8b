/*
 * Shows a searchable list of models for a profile, grouped under provider headings, and can act as
 * a picker. An effect fetches the catalogue and the current model, using one of two request shapes
 * depending on whether the client is legacy. Both shapes are flattened through catalogModels and
 * then de-duplicated. The list is rebuilt from that shared state, filtered by the query on each
 * recomposition. Bumping reload from the frame or the error retry re-runs the fetch.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.isActive
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ModelsScreen(client: HermesClient, profile: String, onBack: () -> Unit, onSelect: ((String, String) -> Unit)? = null) {
    // The catalogue and the current model are keyed on client and profile, so switching either
    // resets them. The query persists across that switch.
    var models by remember(client, profile) { mutableStateOf<List<CatalogModel>>(emptyList()) }
    var active by remember(client, profile) { mutableStateOf("") }
    var query by remember { mutableStateOf("") }; var reload by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }; var error by remember { mutableStateOf<String?>(null) }
    // The effect restarts whenever client, profile or reload changes. Incrementing reload is the
    // only way to refetch.
    LaunchedEffect(client, profile, reload) { loading = true; error = null; try {
        if (client.isLegacy) {
            val reply = client.request("GET", "/api/models").json(); active = reply.text("default_model")
            // Each group adds its models and then its extra_models. The provider display name
            // falls back to provider_id when the group has no name.
            val groups = buildList { reply.rows("groups").forEach { addAll(catalogModels(it.optJSONArray("models"), it.text("provider_id"), it.text("name", it.text("provider_id"))) + catalogModels(it.optJSONArray("extra_models"), it.text("provider_id"), it.text("name", it.text("provider_id")))) } }
            // This is used only when no group produced a model. The top-level active_provider then
            // serves as both the provider id and its display name.
            models = if (groups.isNotEmpty()) groups else catalogModels(reply.optJSONArray("models"), reply.text("active_provider"), reply.text("active_provider"))
        } else {
            val reply = client.call("model.options", body("profile" to profile)); active = reply.text("model")
            // Only providers flagged as authenticated contribute models. Ids listed in
            // unavailable_models are then dropped per provider.
            models = reply.rows("providers").filter { it.flag("authenticated", true) }.flatMap { provider ->
                val unavailable = provider.optJSONArray("unavailable_models")?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.toSet() } ?: emptySet()
                catalogModels(provider.optJSONArray("models"), provider.text("slug"), provider.text("name", provider.text("slug"))).filterNot { it.id in unavailable }
            }
        }
        // This step is required because the list keys items by "provider:id", and duplicate keys
        // would fail. For example, the same id in both models and extra_models of one group is
        // kept once.
        models = models.distinctBy { it.provider to it.id }
    } catch (e: Exception) { error = failure(e) } finally { if (isActive) loading = false } }
    FeatureFrame(if (onSelect == null) "Models" else "Choose a model", profile, onBack, { reload++ }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { OutlinedTextField(query, { query = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Search") }, singleLine = true) }
            item { FeatureError(error) { reload++ } }
            if (loading) item { FeatureLoading() }
            // Matching is case-insensitive on the model id or the provider name. An empty query
            // keeps every model.
            val filtered = models.filter { it.id.contains(query, true) || it.providerName.contains(query, true) }
            if (!loading && filtered.isEmpty() && error == null) item { FeatureEmpty("No models found.") }
            // Groups appear in the order their provider first occurs in the fetched list.
            filtered.groupBy { it.providerName }.forEach { (name, group) ->
                item { Text(name, Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall) }
                items(group, key = { "${it.provider}:${it.id}" }) { model ->
                    FeatureCard(onClick = onSelect?.let { remember(it, model) { { it(model.id, model.provider) } } }) {
                        // The pill compares the id only, so a model with the same id under another
                        // provider is also marked current.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(model.id, Modifier.weight(1f), fontWeight = FontWeight.Medium); if (model.id == active) StatusPill("Current") }
                    }
                }
            }
        }
    }
}

/**
 * Entries may be plain strings or objects, where an object's id falls back to its name. Blank
 * results are skipped, and a null array gives an empty list.
 */
private fun catalogModels(array: JSONArray?, provider: String, providerName: String): List<CatalogModel> = array?.let { items ->
    buildList { for (i in 0 until items.length()) { val model = when (val raw = items.opt(i)) { is String -> raw; is JSONObject -> raw.text("id").ifBlank { raw.text("name") }; else -> "" }; if (model.isNotBlank()) add(CatalogModel(model, provider, providerName)) } }
} ?: emptyList()
