/*
 * Shows the host's group chats, lets the user create a group from two to six bot profiles, and
 * replaces the whole screen with RoomScreen while one is open. A keyed LaunchedEffect loads
 * capabilities, rooms and profiles, and bumping the reload counter reruns it. The selected id
 * drives navigation: a card tap or a successful create sets it, and leaving the room clears it and
 * reloads. The create dialog keeps its id, name, members and frozen snapshot in state, and hands
 * them to createRoomGroup.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Lists the host's group chats, creates one with two to six of its bots, and opens one in [RoomScreen]. */
@Composable
fun RoomsScreen(client: HermesClient, onBack: () -> Unit) {
    // These three holders are keyed on client, so switching clients starts them over empty instead
    // of showing the old host's data.
    val caps = remember(client) { mutableStateOf(JSONObject()) }
    val rooms = remember(client) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val profiles = remember(client) { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Starts true, so the first frame shows the loading row before the effect has run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // A counter, not a flag: each increment changes the effect key below and reruns the load,
    // whether from refresh, retry or returning from a room.
    val reload = remember { mutableIntStateOf(0) }
    // Holds the open room's id; while it is non-null, the list screen is replaced by RoomScreen.
    val selected = remember { mutableStateOf<String?>(null) }
    val creating = remember { mutableStateOf(false) }
    // A new group's id is made when its dialog opens, so a retried create names the same group.
    val roomId = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val members = remember { mutableStateOf(setOf<String>()) }
    val frozen = remember { mutableStateOf<JSONObject?>(null) }
    // True while a create is in flight; it blocks Create, Cancel and dismissing the dialog.
    val busy = remember { mutableStateOf(false) }
    val createError = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The three calls run in order. If one throws, the ones before it have already replaced their
    // state, the later ones keep their previous values, and only the error row is shown. For
    // example, a failing groups.list leaves caps new but rooms unchanged.
    LaunchedEffect(client, reload.intValue) {
        loading.value = true; error.value = null
        try {
            caps.value = client.call("groups.capabilities")
            rooms.value = rows(client.call("groups.list"), "rooms")
            // Profiles are requested without sessions; each profile's name becomes a member id in
            // the create dialog.
            profiles.value = rows(client.call("profiles.list", body("include_sessions" to false)), "profiles")
        } catch (e: Exception) { error.value = failure(e) } finally { loading.value = false }
    }
    // The early return skips the frame and dialog below, so only RoomScreen is composed while a
    // room is open.
    selected.value?.let { id ->
        RoomScreen(client, id) {
            selected.value = null
            // Reloading on the way back picks up changes made inside the room.
            reload.intValue++
        }
        return
    }
    FeatureFrame("Group chats", "Your bots, together", onBack, { reload.intValue++ }, {
        // Each open resets the dialog, clearing any frozen earlier attempt, and makes a fresh id.
        // The button stays disabled until a load has succeeded, so the profiles and capabilities
        // the dialog needs are present.
        IconButton(onClick = {
            roomId.value = UUID.randomUUID().toString()
            name.value = ""; members.value = emptySet(); frozen.value = null; createError.value = null
            creating.value = true
        }, enabled = !loading.value && error.value == null) {
            Icon(Icons.Rounded.Add, "New group")
        }
    }) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize(), contentPadding = PaddingValues(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Order matters: loading wins over a stale error, and the empty message shows only
            // after a load without error.
            when {
                loading.value -> item { FeatureLoading() }
                error.value != null -> item { FeatureError(error.value) { reload.intValue++ } }
                rooms.value.isEmpty() -> item { FeatureEmpty("No group chats", "Create a group with two to six bots from this host.") }
                else -> items(rooms.value, key = { it.text("room_id") }) { room ->
                    FeatureCard(onClick = RoomSelectAction(room, selected)) { RoomSummary(room, caps) }
                }
            }
        }
    }
    // While busy is true, neither an outside tap nor Cancel closes the dialog.
    if (creating.value) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) creating.value = false },
            title = { Text("New group") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Once a create was sent, its name and bots stay as sent, so a retry asks for the same group.
                    OutlinedTextField(name.value, { name.value = it }, label = { Text("Group name") }, singleLine = true, enabled = frozen.value == null)
                    // One chip per profile, toggling that profile's name in or out of members; the
                    // set keeps a name from being added twice.
                    profiles.value.forEach { bot ->
                        val id = bot.text("name")
                        FilterChip(
                            selected = id in members.value,
                            onClick = { members.value = if (id in members.value) members.value - id else members.value + id },
                            label = { Text(botTitle(bot)) },
                            enabled = frozen.value == null,
                        )
                    }
                    createError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The room id made when the dialog opened is passed along with the
                        // dialog's state holders. On success, the callback closes the dialog and
                        // selects the new id, which opens the room on the next composition.
                        createRoomGroup(roomId.value, client, caps.value, { id ->
                            creating.value = false
                            selected.value = id
                        }, busy, createError, frozen, name, profiles, members)
                    }
                }, enabled = !busy.value && name.value.isNotBlank() && members.value.size in 2..6) { Text("Create") }
            },
            dismissButton = {
                TextButton({ creating.value = false }, enabled = !busy.value) {
                    Text("Cancel")
                }
            },
        )
    }
}

/**
 * Card body for one room: its name with a bot count, member labels joined by a dot, and a
 * read-only pill when gateway ids disagree.
 */
@Composable
private fun ColumnScope.RoomSummary(room: JSONObject, caps: MutableState<JSONObject>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The weight lets the name take the remaining width, keeping the pill at the far edge.
        Text(
            room.text("name", "Group chat"),
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // The count comes from the members array, so a room without one shows 0 bots.
        StatusPill("${room.rows("members").size} bots")
    }
    Text(
        room.rows("members").joinToString(" · ") {
            // Each label falls back from display name to handle to profile, skipping blank values.
            it.text("display_name").ifBlank { it.text("handle").ifBlank { it.text("profile") } }
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Shadows the parameter with its current value, so the checks below read one snapshot.
    val caps = caps.value
    // Flagged only when both ids are present and differ; a blank id on either side never marks the
    // room read only.
    if (
        caps.text("authority_gateway_id").isNotBlank() &&
        room.text("authority_gateway_id").isNotBlank() &&
        caps.text("authority_gateway_id") != room.text("authority_gateway_id")
    ) StatusPill("Read only on this gateway")
}

/**
 * Stores only the room's id as the current selection.
 */
private class RoomSelectAction(
    private val room: JSONObject,
    private val selected: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only the id is stored; the room's JSON from the list is not passed on to RoomScreen.
        selected.value = room.text("room_id")
    }
}
