/*
 * Loads the host's usage report for one profile and shows a totals card followed by one card per
 * model, with loading, error and empty states. A LaunchedEffect keyed on client, profile and a
 * reload counter fetches the report, and refresh and retry both bump that counter. UsageFigures
 * formats the session count, token counts and estimated cost, for the totals object and for each
 * model row alike.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import java.util.Locale
import org.json.JSONObject

/** What the host reports of its sessions' token usage and estimated cost, in all and by model. */
@Composable
fun UsageScreen(client: HermesClient, profile: String, onBack: () -> Unit) {
    // Keyed on client and profile, so switching either clears the report; otherwise, a failed
    // reload keeps the last one.
    var usage by remember(client, profile) { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(client, profile, reload) {
        loading = true
        error = null
        try {
            // The profile goes as a query parameter, and the reply body is parsed into the report
            // object.
            usage = client.request("GET", "/api/usage", mapOf("profile" to profile)).json()
        } catch (e: Exception) {
            error = failure(e)
        } finally {
            loading = false
        }
    }
    FeatureFrame("Usage", profile, onBack, onRefresh = { reload++ }) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Added on every pass with the current error, null included.
            item { FeatureError(error) { reload++ } }
            if (loading) item {
                FeatureLoading()
            }
            val total = usage
            val models = total?.rows("models").orEmpty()
            // Shown only once loading ended without error. A report whose models array is missing
            // or empty counts as no data, even if it has totals.
            if (!loading && error == null && models.isEmpty()) item {
                FeatureEmpty("No usage data",
                    "Your host's usage will appear here after a session runs.")
            }
            // Totals and models appear only together. They can show under an error row when a
            // reload fails after an earlier success.
            if (total != null && models.isNotEmpty()) {
                item { FeatureCard { Text("All sessions", fontWeight = FontWeight.SemiBold); UsageFigures(total) } }
                item {
                    Text(
                        "Models",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
                // Rows are keyed by model name, so each name must be distinct.
                items(models, key = { it.text("model") }) { model ->
                    FeatureCard { Text(model.text("model", "Unknown model"), fontWeight = FontWeight.SemiBold); UsageFigures(model) }
                }
            }
            item {
                Text(
                    "Costs are estimates reported by your host. Provider billing can differ.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.UsageFigures(row: JSONObject) {
    val sessions = row.optInt("sessions")
    // Exactly one session reads 1 session; 0 or 2 get the plural.
    Text("$sessions session${if (sessions == 1) "" else "s"} · ${row.optLong("input_tokens")} input and ${row.optLong("output_tokens")} output tokens",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    val cost = row.optDouble("estimated_cost_usd", 0.0)
    // A positive cost below a cent, say 0.004, reads under $0.01. Other costs round to two places,
    // so 0 reads $0.00 and 1.234 reads $1.23. Locale.US keeps the decimal point whatever the
    // device locale.
    Text("Estimated cost " + if (cost > 0 && cost < 0.01) "under $0.01" else String.format(Locale.US, "$%.2f", cost),
        style = MaterialTheme.typography.bodyMedium)
}
