/*
 * Lists the skills installed on the host for one profile, with search, a per-skill enable switch
 * and a content preview. A keyed LaunchedEffect reloads the list whenever the client, the profile
 * or the refresh counter changes, so the refresh button, the error retry and each successful
 * toggle all reload by bumping that counter. Search filters the loaded rows on each recomposition
 * and sends nothing to the host. Card taps and switch flips share the busy field, so one skill
 * request runs at a time. Legacy clients send no profile, toggle with POST instead of PUT, and
 * read a "disabled" flag instead of "enabled".
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun SkillsScreen(client: HermesClient, profile: String, onBack: () -> Unit) {
    // Keyed on client and profile, so switching either starts from an empty list instead of
    // showing the previous profile's skills until the new load finishes.
    var skills by remember(client, profile) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the skill name and its content; a non-null value opens the preview dialog.
    var detail by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Name of the skill whose request is in flight, or null when idle; while set, card taps are
    // ignored and every switch is disabled.
    var busy by remember { mutableStateOf<String?>(null) }
    // Only a trigger for the load effect: its value means nothing, and incrementing it re-runs the
    // load.
    var refresh by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Legacy hosts get no profile parameter. The reply may be a bare array or an object holding
    // "skills". Loading is cleared in finally, so a failed request also ends the spinner; a
    // cancelled one leaves it to the load that replaced it.
    LaunchedEffect(client, profile, refresh) { loading = true; error = null; try { val params = if (client.isLegacy) emptyMap<String, String>() else mapOf("profile" to profile); val data = client.request("GET", "/api/skills", query = params); skills = if (data is JSONArray) rows(data) else rows(data, "skills") } catch (ex: Exception) { error = ex.failure() } finally { if (isActive) loading = false } }
    // The search is a case-insensitive substring match on name, description or category, and an
    // empty query keeps every row because every string contains "". The empty state appears only
    // after loading ends with no error. Item keys are skill names, so each name must be unique in
    // the list. Names are shown with hyphens as spaces ("web-search" shows as "web search"), but
    // requests send the raw name. A toggle reloads the whole list instead of flipping the row
    // locally, so the switch shows the host's state.
    FeatureFrame("Skills", profile, onBack, onRefresh = { refresh++ }) { padding -> LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) { item { OutlinedTextField(query, { query = it }, label = { SearchLabel() }, singleLine = true, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large) }; item { FeatureError(error) { refresh++ } }; if (loading) item { FeatureLoading() }; val visible = skills.filter { listOf("name", "description", "category").any { key -> it.text(key).contains(query, true) } }; if (!loading && visible.isEmpty() && error == null) item { FeatureEmpty("No skills found", if (query.isEmpty()) "Skills installed on your host appear here." else "Try a different search.") }; items(visible, key = { it.text("name") }) { skill -> val name = skill.text("name"); val enabled = if (client.isLegacy) !skill.flag("disabled") else skill.flag("enabled", true); FeatureCard(onClick = { if (busy == null) scope.launch { busy = name; try { val params = mapOf("name" to name) + if (client.isLegacy) emptyMap<String, String>() else mapOf("profile" to profile); val data = client.request("GET", "/api/skills/content", query = params).json(); detail = name to data.text("content", "No content available.") } catch (ex: Exception) { error = ex.failure() } finally { busy = null } } }) { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { Column(Modifier.weight(1f)) { Text(name.replace('-', ' '), fontWeight = FontWeight.SemiBold); skill.text("category").takeIf { it.isNotEmpty() }?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall) } }; Switch(enabled, { value -> scope.launch { busy = name; try { client.request(if (client.isLegacy) "POST" else "PUT", "/api/skills/toggle", body = body("name" to name, "enabled" to value).apply { if (!client.isLegacy) put("profile", profile) }); refresh++ } catch (ex: Exception) { error = ex.failure() } finally { busy = null } } }, enabled = busy == null) }; skill.text("description").takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 4) } } } } }
    // Dismissing the dialog clears detail, which removes the dialog on the next recomposition.
    detail?.let { TextPreviewDialog(it.first, it.second, { detail = null }) }
}
