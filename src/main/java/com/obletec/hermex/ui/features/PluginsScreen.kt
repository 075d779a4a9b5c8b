/*
 * Loads the plugin catalog from a Hermes host and shows it as a filterable list. From the list the
 * user can enable or disable a plugin after a confirmation, install one through a dialog, or open
 * the routes reported by the running hermex-push plugin. A LaunchedEffect keyed on the client and
 * a reload counter does the fetching, and it asks for capabilities only when hermex-push is
 * enabled. Refresh, error retry and a finished install bump that counter to rerun the load. The
 * confirmation and install paths pass raw MutableState objects to setPluginEnabled and
 * installPlugin, which update this screen's flags; plugin buttons stay disabled while a load or
 * action is in flight.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.HermesException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Rejects blank names and any name containing ".." or a backslash before building the path, so
 * "my..plugin" fails as well as "../x". Otherwise it splits on '/', passes each piece through
 * segment and rejoins the pieces with '/'. For example, "team/tool" becomes segment("team") + "/"
 * + segment("tool").
 */
internal fun pluginNamePath(name: String): String {
    // The IllegalArgumentException carries a user-facing message, so callers can show its text
    // directly.
    if (name.isBlank() || name.contains("..") || '\\' in name) throw IllegalArgumentException(
        "This plugin has an invalid name.",
    )
    return name.split('/').joinToString("/") { segment(it) }
}

@Composable
fun PluginsScreen(
    client: HermesClient,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Every remember keyed on client resets when the screen is given a different client, so
    // nothing from one host carries over to another.
    var plugins by remember(client) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember(client) { mutableStateOf(true) }
    // Error, notice and installing are kept as State objects, not just delegated vars, so the same
    // objects can be handed to setPluginEnabled and installPlugin.
    val errorState = remember(client) { mutableStateOf<String?>(null) }
    var error by errorState
    val noticeState = remember(client) { mutableStateOf<String?>(null) }
    var notice by noticeState
    val installingState = remember(client) { mutableStateOf(false) }
    var installing by installingState
    var query by remember(client) { mutableStateOf("") }
    // Not keyed on client, so the counter survives a client change; the effect still reruns then
    // because client is one of its own keys.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    var showInstall by remember(client) { mutableStateOf(false) }
    // Holds the plugin row and whether confirming enables it (true) or disables it (false); while
    // it is non-null the confirmation dialog is shown.
    var pending by remember(client) { mutableStateOf<Pair<JSONObject, Boolean>?>(null) }
    var showStatus by remember(client) { mutableStateOf(false) }
    var capabilities by remember(client) { mutableStateOf<List<String>>(emptyList()) }
    var companionVersion by remember(client) { mutableStateOf("") }
    var capabilityError by remember(client) { mutableStateOf<String?>(null) }
    // A new client or reload value cancels the running load and starts a fresh one.
    LaunchedEffect(client, reload) {
        // The capability fields are cleared up front so a failed load, or hermex-push no longer
        // being enabled, cannot leave old routes in the status dialog. The plugins list is not
        // cleared, so the previous list stays visible during a reload and after an error.
        loading = true
        error = null
        capabilities = emptyList()
        capabilityError = null
        companionVersion = ""
        try {
            // Legacy clients fail before any request is sent; the install button is disabled for
            // them too.
            if (client.isLegacy) {
                throw IllegalStateException(
                    "Plugin management requires a direct Hermes host.",
                )
            }
            val tree = json(client.request("GET", "/api/dashboard/plugins/hub"))
            // A missing or non-array "plugins" field fails the whole load, so it shows an error
            // rather than an empty list.
            if (tree.optJSONArray("plugins") == null) {
                throw IllegalStateException(
                    "The host returned an unreadable plugin catalog.",
                )
            }
            // Rows with a blank name are dropped, because the name is the list item key and the
            // subject of every action.
            plugins = tree.rows("plugins")
                .filter { it.text("name").isNotBlank() }
                .sortedWith(PluginNameComparator())
            // The capabilities request is made only when the catalog lists hermex-push with
            // runtime_status exactly "enabled". The status button in the list uses the same test.
            val enabled = plugins.any { it.text("name") == "hermex-push" && it.text("runtime_status") == "enabled" }
            if (enabled) {
                try {
                    // This nested try keeps a capabilities failure from failing the whole load, so
                    // the plugin list still shows.
                    val payload = json(client.request("GET", "/api/plugins/hermex-push/capabilities"))
                    companionVersion = payload.text("plugin_version")
                    val routeArray = payload.optJSONArray("routes")
                    // Non-string and blank entries are dropped, then duplicates are removed and
                    // the rest sorted. For example, ["/b", "", "/a", "/b", 5] becomes ["/a",
                    // "/b"].
                    capabilities = if (routeArray == null) {
                        emptyList()
                    } else {
                        (0 until routeArray.length())
                            .mapNotNull { routeArray.opt(it) as? String }
                            .filter { it.isNotBlank() }
                            .distinct()
                            .sorted()
                    }
                } catch (exception: Exception) {
                    // A 404 from the capabilities endpoint is not shown as an error.
                    if (exception !is HermesException || exception.statusCode != 404) {
                        // This text appears only inside the status dialog, not in the screen's
                        // main error card.
                        capabilityError = exception.failure()
                    }
                }
            }
        } catch (exception: Exception) {
            // A catalog or legacy failure lands here; the plugins list keeps whatever the previous
            // successful load set.
            error = exception.failure()
        } finally {
            // Runs on success and failure alike, so the loading card and disabled buttons never
            // stay stuck. A cancelled load leaves loading to the load that replaced it.
            if (isActive) loading = false
        }
    }
    // The frame's refresh action only bumps the counter; the effect does the actual fetching.
    FeatureFrame(
        "Plugins",
        "Installed on your Hermes host",
        onBack,
        onRefresh = { reload++ },
        actions = {
            IconButton(
                onClick = { showInstall = true },
                enabled = !installing && !loading && !client.isLegacy,
            ) {
                // Install is offered only when no load or action is running and the client is not
                // legacy.
                HermexGlyph(
                    HermexIcon.Plus,
                    "Install plugin",
                )
            }
        },
    ) { padding ->
        LazyColumn(
            Modifier
                .padding(padding)
                .fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                OutlinedTextField(
                    query,
                    { query = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("Filter plugins") },
                    singleLine = true,
                )
            }
            item {
                // Retrying from the error card goes through the same reload counter as refresh.
                FeatureError(error) { reload++ }
            }
            // The load effect never clears notice, so an install message stays visible across
            // later reloads.
            notice?.let {
                item {
                    FeatureCard {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // A single progress card covers both a catalog load and an enable, disable or install
            // in progress.
            if (loading || installing) {
                item {
                    FeatureCard {
                        Text(
                            "Loading plugin state from your host\u2026",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // Matching is case-insensitive on name or description. An empty or all-space query
            // matches every plugin, since contains("") is true.
            val normalizedQuery = query.trim()
            val visible = plugins.filter {
                it.text("name").contains(normalizedQuery, ignoreCase = true) ||
                    it.text("description").contains(normalizedQuery, ignoreCase = true)
            }
            // The empty card also appears when the filter matches nothing, for example with a
            // query of "zzz", but never during loading or beside an error.
            if (!loading && visible.isEmpty() && error == null) {
                item {
                    FeatureEmpty(
                        "No plugins",
                        "Install a plugin you trust.",
                    )
                }
            }
            // Rows are keyed by name so each row keeps its identity as the filter changes the
            // visible list.
            items(visible, key = { it.text("name") }) { item ->
                val name = item.text("name")
                // When a plugin has both update_available and disabled_after_update set, only the
                // update message is shown.
                val alert = when {
                    item.flag("update_available") ->
                        "An update is available; installing it replaces local code."

                    item.flag("disabled_after_update") -> "Disabled after an update and requires review."
                    else -> ""
                }
                // Any runtime_status other than exactly "enabled" is treated as off, so such a row
                // offers Enable but not Disable.
                val enabled = item.text("runtime_status") == "enabled"
                FeatureCard {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Column {
                            Text(
                                name,
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                            item.text("description").takeIf(String::isNotBlank)?.let {
                                Text(
                                    it,
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Adds a "v" prefix only when it is missing, so "1.2" shows as "v1.2"
                            // and "v1.2" stays as it is.
                            item.text("version").takeIf(String::isNotBlank)?.let {
                                Text(
                                    if (it.startsWith("v")) it else "v$it",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        if (alert.isNotBlank()) {
                            StatusChip(
                                alert,
                                MaterialTheme.colorScheme.errorContainer,
                            )
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            if (name == "hermex-push" && enabled) {
                                IconButton(
                                    onClick = { showStatus = true },
                                    enabled = !installing && !loading,
                                ) {
                                    HermexGlyph(
                                        HermexIcon.Computer,
                                        "Show reported plugin status",
                                    )
                                }
                            }
                            // The weighted spacer pushes the enable and disable buttons to the end
                            // of the row, after the optional status button.
                            Spacer(Modifier.weight(1f))
                            // Disable appears only for enabled plugins. Enable is always shown but
                            // is disabled when the plugin is already enabled.
                            if (enabled) {
                                IconButton(
                                    onClick = { pending = item to false },
                                    enabled = !installing && !loading,
                                ) {
                                    HermexGlyph(
                                        HermexIcon.Stop,
                                        "Disable plugin",
                                    )
                                }
                            }
                            IconButton(
                                onClick = { pending = item to true },
                                enabled = !installing && !loading && !enabled,
                            ) {
                                HermexGlyph(
                                    HermexIcon.Play,
                                    "Enable plugin",
                                )
                            }
                        }
                    }
                }
            }
            item {
                Spacer(Modifier.height(24.dp))
            }
        }
    }
    // The pair is destructured into the row and the direction, and the dialog wording follows that
    // direction.
    pending?.let { (item, enable) ->
        val name = item.text("name")
        // pending is cleared before launching, so the dialog closes at once. The launch uses the
        // screen's composition scope, so it is cancelled if the screen leaves composition.
        ConfirmAction(
            title = if (enable) {
                "Enable $name?"
            } else {
                "Disable $name?"
            },
            message = if (enable) {
                "Allows this plugin's code and tools to run on your Hermes host. Dashboard routes may remain unavailable until the host is restarted."
            } else {
                "Turns this plugin off on your host. Sessions and features depending on it can stop working. The installed files are kept, and you can enable it again."
            },
            confirmLabel = if (enable) {
                "Enable"
            } else {
                "Disable"
            },
            onDismiss = { pending = null },
            onConfirm = {
                pending = null
                scope.launch {
                    // The states let setPluginEnabled drive this screen's installing flag, error,
                    // notice and reload counter.
                    setPluginEnabled(client, name, enable, installingState, errorState, noticeState, reloadState)
                }
            },
        )
    }
    // A successful install closes the dialog, sets the notice and bumps reload so the new plugin
    // appears in the list.
    if (showInstall) {
        PluginInstallDialog(
            client = client,
            onDismiss = { showInstall = false },
            onInstalled = {
                showInstall = false
                notice = "Plugin installed and enabled. Restart the host yourself if its dashboard routes are not yet available."
                reload++
            },
        )
    }
    // The dialog shows the capabilities, version and error from the most recent load, not a fresh
    // request.
    if (showStatus) {
        AlertDialog(
            onDismissRequest = { showStatus = false },
            confirmButton = { TextButton(onClick = { showStatus = false }) { Text("Done") } },
            title = { Text("Plugin status") },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The version line is skipped when the capabilities payload had no
                    // plugin_version.
                    if (companionVersion.isNotBlank()) Text(
                        "Loaded hermex-push v$companionVersion",
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "Only routes the running plugin reports are available. Installing a version does not make its routes live.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    capabilityError?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // This message also shows after a failed capabilities request, alongside that
                    // request's error text.
                    if (capabilities.isEmpty()) Text(
                        "No companion routes are currently reported. The plugin may be disabled, older, or waiting for a host restart.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    capabilities.forEach {
                        Text(
                            it,
                            fontFamily = FontFamily.Monospace,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(
                        "Android remote push registration is not available. These routes do not register this device for APNs.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
}

/**
 * The consent check runs first, so a response with both consent_required and ok false reports the
 * consent message. A response with no "ok" key passes. When "ok" is false, the message comes from
 * text("error", ...) with the generic refusal as its second argument.
 */
internal fun requirePluginAction(response: JSONObject) {
    if (response.flag("consent_required")) {
        throw IllegalStateException(
            "The host requires an additional capability review in its dashboard. No change has been applied here.",
        )
    }
    if (response.has("ok") && !response.flag("ok")) {
        throw IllegalStateException(response.text("error", "The host refused this plugin action."))
    }
}

/**
 * Holds its own installing and error state. It can be dismissed only when no install is running,
 * and it calls onInstalled through installPlugin.
 */
@Composable
private fun PluginInstallDialog(
    client: HermesClient,
    onDismiss: () -> Unit,
    onInstalled: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The identifier is keyed on client, while the installing and error states are kept for as
    // long as the dialog stays in composition.
    val identifierState = remember(client) { mutableStateOf("") }
    var identifier by identifierState
    val installingState = remember { mutableStateOf(false) }
    var installing by installingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Tapping outside or pressing back is ignored while an install runs, so the dialog cannot
    // vanish with the request still pending.
    AlertDialog(
        onDismissRequest = { if (!installing) onDismiss() },
        title = { Text("Install plugin") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The field locks during an install so the identifier being sent cannot change
                // underneath it.
                OutlinedTextField(
                    value = identifier,
                    onValueChange = { identifier = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(
                            "Hub slug or Git URL",
                        )
                    },
                    enabled = !installing,
                    singleLine = true,
                )
                Text(
                    "Installs and enables code on your Hermes host. An existing copy is replaced. Choose a plugin you trust; installation can add tools that access your workspace. The app does not restart the host.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                error?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    scope.launch {
                        // installPlugin reports progress and errors back through these states and
                        // calls onInstalled when done.
                        installPlugin(client, onInstalled, installingState, errorState, identifierState)
                    }
                },
                enabled = !installing && identifier.isNotBlank(),
            ) {
                // The confirm button stays disabled both while installing and when the identifier
                // is blank.
                Text(
                    if (installing) {
                        "Installing…"
                    } else {
                        "Install and enable"
                    },
                )
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !installing,
            ) { Text("Cancel") }
        },
    )
}

/** The glyphs of the plugin screen's buttons. */
enum class HermexIcon(val vector: ImageVector) {
    /**
     * Each entry wraps one Material rounded icon vector, and HermexGlyph draws that vector.
     */
    Plus(Icons.Rounded.Add),
    Computer(Icons.Rounded.Computer),
    Stop(Icons.Rounded.Stop),
    Play(Icons.Rounded.PlayArrow),
}

/**
 * Passes the enum's vector and the description to Icon. A null description leaves the icon without
 * an accessibility label, as Compose's Icon does for decorative icons.
 */
@Composable
fun HermexGlyph(icon: HermexIcon, contentDescription: String?) = Icon(icon.vector, contentDescription)
