/*
 * Builds the settings screen in Compose from an AppState snapshot, turning taps into calls on
 * AppViewModel or into the two navigation callbacks the caller passes in. The screen keeps only
 * three pieces of local state: which server awaits removal confirmation, and whether the about or
 * privacy dialog is open. Everything else is read from state on each recomposition. Server rows,
 * the appearance picker and the agent links are laid out as LazyColumn items, and the dialogs are
 * drawn after the Scaffold so they sit on top of it. SettingRow gives most option rows the same
 * icon, text and chevron layout.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Cached
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.PrivacyTip
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.SmartToy
import androidx.compose.material.icons.rounded.Widgets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.data.ServerConfig

/**
 * onEditServer receives the server to edit, or null to create one. onMore receives a route key
 * such as "bots" or "usage" for the agent pages.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(state: AppState, vm: AppViewModel, onEditServer: (ServerConfig?) -> Unit, onMore: (String) -> Unit) {
    // remember keeps these flags across recompositions but not after the screen leaves
    // composition. A non-null pendingRemoval is what shows the confirmation dialog, so removing a
    // server takes two steps.
    var pendingRemoval by remember { mutableStateOf<ServerConfig?>(null) }; var about by remember { mutableStateOf(false) }; var privacy by remember { mutableStateOf(false) }
    // Back is handled by vm.back rather than by a callback parameter, so the view model decides
    // where back leads.
    Scaffold(topBar = { TopAppBar(title = { Text("Settings") }, navigationIcon = { IconButton(vm::back) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Back") } }) }, containerColor=MaterialTheme.colorScheme.background) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding=PaddingValues(12.dp), verticalArrangement=Arrangement.spacedBy(12.dp)) {
            item { Text("Servers", style=MaterialTheme.typography.titleSmall, fontWeight=FontWeight.SemiBold) }
            item { Text("Saved on this phone", style=MaterialTheme.typography.bodySmall, color=MaterialTheme.colorScheme.onSurfaceVariant) }
            item { GlassPanel(Modifier.fillMaxWidth()) {
                // Tapping a row anywhere outside its icon buttons switches servers. The avatar
                // shows the first two characters of the name in upper case, so "prod" gives "PR"
                // and a one-letter name gives one letter. A row is marked active by comparing ids,
                // not whole config objects.
                state.servers.forEach { server -> Row(Modifier.fillMaxWidth().clickable { vm.selectServer(server) }.padding(vertical=7.dp), verticalAlignment=Alignment.CenterVertically) { Box(Modifier.size(40.dp).background(MaterialTheme.colorScheme.primary.copy(.10f), CircleShape), contentAlignment=Alignment.Center) { Text(server.name.take(2).uppercase(), color=MaterialTheme.colorScheme.primary, style=MaterialTheme.typography.labelLarge) }; Column(Modifier.weight(1f).padding(start=12.dp)) { Text(server.name, fontWeight=FontWeight.Medium); Text(if(state.server?.id==server.id) "Active server" else "Tap to switch", style=MaterialTheme.typography.bodySmall, color=MaterialTheme.colorScheme.onSurfaceVariant) }
                    // Both buttons sit inside the clickable row but handle their own taps. Close
                    // only records the server; the actual removal waits for the dialog below.
                    IconButton({onEditServer(server)}) { Icon(Icons.Rounded.Edit,"Edit ${server.name}", Modifier.size(18.dp)) }; IconButton({pendingRemoval=server}) { Icon(Icons.Rounded.Close,"Remove ${server.name}", Modifier.size(18.dp)) } }
                }
                // Passing null asks the caller to open an empty server editor.
                TextButton({ onEditServer(null) }, contentPadding=PaddingValues(0.dp)) { Text("Add server") }
                // Shown only in demo mode, as a hint that agent features need a connected server.
                if (state.demo) Text("You are exploring the interface. Connect a server to use agent features.", style=MaterialTheme.typography.bodySmall, color=MaterialTheme.colorScheme.tertiary)
            } }
            item { Text("Preferences", style=MaterialTheme.typography.titleSmall, fontWeight=FontWeight.SemiBold) }
            // The keys "dark", "light" and "system" are both what state.appearance is compared
            // with and what vm.appearance receives. itemShape(i, 3) rounds only the outer ends, so
            // adding an option means changing the count 3 as well. Clearing the cache runs at
            // once, with no confirmation.
            item { GlassPanel(Modifier.fillMaxWidth()) { Text("Appearance", style=MaterialTheme.typography.titleMedium); Spacer(Modifier.height(12.dp)); SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) { listOf("dark" to "Dark","light" to "Light","system" to "System").forEachIndexed { i,(key,label) -> SegmentedButton(selected=state.appearance==key, onClick={vm.appearance(key)}, shape=SegmentedButtonDefaults.itemShape(i,3)) { Text(label) } } }; HorizontalDivider(Modifier.padding(vertical=14.dp), color=MaterialTheme.colorScheme.outline.copy(.25f)); SettingRow(Icons.Rounded.Cached, "Clear offline data", "Only this server’s local cache", vm::clearOfflineCache) } }
            item { Text("Hermes agent", style=MaterialTheme.typography.titleSmall, fontWeight=FontWeight.SemiBold) }
            // Each triple holds an icon, a label and a route. The route string goes to onMore
            // unchanged; for example, API keys opens "environment". The empty detail hides the
            // subtitle line in SettingRow.
            item { GlassPanel(Modifier.fillMaxWidth()) { listOf(Triple(Icons.Rounded.SmartToy,"Manage bots","bots"),Triple(Icons.Rounded.Groups,"Group rooms","rooms"),Triple(Icons.Rounded.AutoAwesome,"Models","models"),Triple(Icons.Rounded.Extension,"Skills","skills"),Triple(Icons.Rounded.Psychology,"Memory & soul","memory"),Triple(Icons.Rounded.BarChart,"Usage","usage"),Triple(Icons.Rounded.Key,"API keys","environment"),Triple(Icons.Rounded.Widgets,"Plugins","plugins")).forEach { (icon,label,route) -> SettingRow(icon, label, "", {onMore(route)}) } } }
            // These rows only flip local flags; the dialogs themselves are composed after the
            // Scaffold.
            item { GlassPanel(Modifier.fillMaxWidth()) { SettingRow(Icons.Rounded.PrivacyTip, "Privacy policy", "Read offline or open the public policy", {privacy=true}); SettingRow(Icons.Rounded.Info, "About SommoHermes", "MIT · Built on Hermex by Alex Sample", {about=true}); Text("Your agent runs on your server. No SommoHermes backend, analytics or tracking. Local conversations and credentials are encrypted on this device.", style=MaterialTheme.typography.bodySmall, color=MaterialTheme.colorScheme.onSurfaceVariant) } }
            // This item is present only while state.notice is non-null, and it drops out once the
            // view model clears it.
            if (state.notice != null) item { Text(state.notice, style=MaterialTheme.typography.bodySmall, color=MaterialTheme.colorScheme.primary) }
        }
    }
    // Confirming calls removeServer and clears the flag. Cancel, back or a tap outside only clear
    // the flag, leaving the server untouched.
    pendingRemoval?.let { server -> AlertDialog(onDismissRequest={pendingRemoval=null}, confirmButton={TextButton({vm.removeServer(server);pendingRemoval=null}){Text("Remove")}}, dismissButton={TextButton({pendingRemoval=null}){Text("Cancel")}}, title={Text("Remove ${server.name}?")}, text={Text("Its stored credentials will be deleted from this phone.")}) }
    // Informational only: Done and dismissal both just reset the flag.
    if (about) AlertDialog(onDismissRequest={about=false}, confirmButton={TextButton({about=false}){Text("Done")}}, title={Text("About SommoHermes")}, text={Column(verticalArrangement=Arrangement.spacedBy(10.dp)){ Text("SommoHermes has no telemetry for this app version.", style=MaterialTheme.typography.bodySmall, color=MaterialTheme.colorScheme.tertiary); HorizontalDivider(); Text("SommoHermes — Hermes agent control", style=MaterialTheme.typography.labelLarge); Text("Licensed under the MIT License · Built on Hermex by Alex Sample · No telemetry") }})
    // The trailing lambda resets privacy, which removes the dialog from composition.
    if (privacy) PrivacyPolicyDialog { privacy=false }
}

/**
 * Shared row for a tappable option: a leading icon tinted primary, a title with an optional
 * detail, and a trailing chevron. Both icons pass null descriptions, so accessibility services
 * read only the text.
 */
@Composable
private fun SettingRow(icon: ImageVector, title: String, detail: String, onClick: () -> Unit) {
    // clickable comes before padding, so the vertical padding lies inside the touch target.
    Row(Modifier.fillMaxWidth().clickable(onClick=onClick).padding(vertical=12.dp), verticalAlignment=Alignment.CenterVertically) {
        Icon(icon,null,Modifier.size(21.dp),tint=MaterialTheme.colorScheme.primary)
        // weight(1f) lets the text fill the space between the two fixed-size icons. A blank
        // detail, as the agent rows pass, adds no second line.
        Column(Modifier.weight(1f).padding(horizontal=13.dp)) { Text(title, fontWeight=FontWeight.Medium, style=MaterialTheme.typography.bodyMedium); if (detail.isNotBlank()) Text(detail, color=MaterialTheme.colorScheme.onSurfaceVariant, style=MaterialTheme.typography.bodySmall) }
        Icon(Icons.Rounded.ChevronRight,null,Modifier.size(17.dp),tint=MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
