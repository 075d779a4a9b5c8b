/*
 * Shows one group chat room from a remote host and lets the user send messages and manage the
 * group. After checking the room id and the host's capabilities, a polling loop reads the room
 * state and then pages through the log, merging events by sequence number, for as long as the
 * screen is resumed. User actions go through runCommand, which marks the screen busy and bumps a
 * counter that restarts polling after each success. A lifecycle observer stops polling when the
 * screen pauses and cancels any running command. A send stays pending until the host confirms it,
 * and while it is pending the composer is locked and a retry reuses the same attempt.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.HermesException
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Merges two event lists by sequence number, dropping unsequenced events and keeping the newest 500. */
fun mergeRoomEvents(
    current: List<JSONObject>,
    fresh: List<JSONObject>,
): List<JSONObject> =
    (current + fresh)
        .filter { event -> event.optInt("seq") > 0 }
        .distinctBy { event -> event.optInt("seq") }
        .sortedBy { event -> event.optInt("seq") }
        .takeLast(500)

/** A room, task, member, request or thread id the host hands out: a letter or digit, then up to 127 of letters, digits and `_.:-`. */
fun validRoomId(value: String): Boolean = value.matches(Regex("[A-Za-z0-9][A-Za-z0-9_.:-]{0,127}"))

/** The group methods a host's capabilities offer. */
fun roomMethods(capabilities: JSONObject): Set<String> =
    capabilities.optJSONArray("methods")?.let { methods -> (0 until methods.length()).map(methods::optString).toSet() } ?: emptySet()

/** True only when the host names its gateway and the room belongs to that gateway. */
fun roomAuthorityMatches(capabilities: JSONObject, room: JSONObject): Boolean =
    text(capabilities, "authority_gateway_id").isNotBlank() && text(capabilities, "authority_gateway_id") == text(room, "authority_gateway_id")

/**
 * State remembered with the client and roomId as keys resets when either changes. Unkeyed state
 * such as loading, busy, the failure message and the dialog flags carries over.
 */
@Composable
fun RoomScreen(
    client: HermesClient,
    roomId: String,
    onBack: () -> Unit,
) {
    // The last room object from groups.state. It supplies the title, the member count, the gateway
    // used for the authority checks, and the name that prefills the rename field.
    val room = remember(client, roomId) { mutableStateOf(JSONObject()) }
    // The driver_status from the last state call. Its working, blocked and counts.stopping values
    // pick the poll interval and gate the Stop and Disband controls, and its pending_actions list
    // becomes the prompt rows.
    val driver = remember(client, roomId) { mutableStateOf(JSONObject()) }
    // Stored only after the capability check passes. It feeds both the set of offered methods and
    // the authority gateway comparison.
    val capabilities = remember(client, roomId) { mutableStateOf(JSONObject()) }
    // Kept sorted by seq with no duplicates and at most 500 entries, because every write goes
    // through mergeRoomEvents.
    val events = remember(client, roomId) { mutableStateOf(listOf<JSONObject>()) }
    // The cursor returned by the last log page. The next poll continues from it while it does not
    // exceed the room's latest_seq.
    val cursor = remember(client, roomId) { mutableIntStateOf(0) }
    // Stays false until the first full load succeeds. Until then each poll reloads the recent
    // window instead of continuing from the cursor.
    val opened = remember(client, roomId) { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val live = remember { mutableStateOf(false) }
    val failureMessage = remember { mutableStateOf<String?>(null) }
    // Incrementing this restarts the polling effect. Refresh, the error row's retry and every
    // successful command use it.
    val bump = remember { mutableIntStateOf(0) }
    // True while a runCommand job runs. It turns canSend off, which disables every action.
    val busy = remember { mutableStateOf(false) }
    val draft = remember(client, roomId) { mutableStateOf("") }
    // The send attempt still waiting for host confirmation. While it is set, the text field and
    // the Send button are disabled, and Retry resends exactly this attempt.
    val pending = remember(client, roomId) { mutableStateOf<RoomSend?>(null) }
    // The thread id for the next send. When it is null, send starts a fresh random thread id.
    val threadDraft = remember { mutableStateOf<String?>(null) }
    val menuOpen = remember { mutableStateOf(false) }
    val renameOpen = remember { mutableStateOf(false) }
    val renameText = remember { mutableStateOf("") }
    // The id of the current rename attempt. It survives a failed attempt so that Retry rename
    // reuses it, and it is cleared each time the dialog is opened from the menu.
    val renameRequest = remember { mutableStateOf<String?>(null) }
    val confirmDisband = remember { mutableStateOf(false) }
    val discardDraft = remember { mutableStateOf(false) }
    // Holds only the newest launched command. The lifecycle observer and onDispose cancel it
    // through this reference.
    val commandJob = remember { mutableStateOf<Job?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the lifecycle state at first composition, counting only RESUMED. The observer
    // below keeps it current, and the polling effect is keyed on it.
    val foreground =
        remember(lifecycle) {
            mutableStateOf(
                lifecycle.currentState.isAtLeast(
                    Lifecycle.State.RESUMED,
                ),
            )
        }
    // Tied to this composition, so launched commands end when RoomScreen leaves the tree.
    val scope = rememberCoroutineScope()
    // Read by the auto-scroll effect to decide whether the user is near the bottom.
    val list = rememberLazyListState()

    // Shared runner for every host action. It clears the old failure, runs the block, and bumps
    // only on success so that polling refetches the new state. Any exception becomes the shown
    // failure, and busy is reset whatever the outcome.
    fun runCommand(block: suspend () -> Unit) {
        commandJob.value =
            scope.launch {
                busy.value = true
                failureMessage.value = null
                try {
                    block()
                    // A failed block skips the bump, so polling is not restarted and the failure
                    // stays visible until the next successful poll clears it.
                    bump.intValue++
                } catch (error: Exception) {
                    failureMessage.value = failure(error)
                } finally {
                    busy.value = false
                }
            }
    }

    // With retry false, a new attempt is built from the trimmed draft. With retry true, the stored
    // attempt is resent.
    fun send(retry: Boolean) {
        // A retry reuses the pending attempt so the host can recognise the same message identity.
        val attempt =
            if (retry) {
                // A retry with nothing pending does nothing.
                pending.value ?: return
            } else {
                RoomSend(
                    text = draft.value.trim(),
                    threadId = threadDraft.value ?: UUID.randomUUID().toString(),
                )
            }
        // The attempt is stored before the call, so a failure or cancellation leaves it in place
        // for Retry and keeps the composer locked.
        pending.value = attempt
        runCommand {
            val result =
                client.call(
                    "groups.send",
                    body(
                        "room_id" to roomId,
                        "event_id" to attempt.eventId,
                        "payload" to
                            body(
                                "text" to attempt.text,
                                "thread_id" to attempt.threadId,
                            ),
                    ),
                )
            val event = result.optJSONObject("event")
            val payload = event?.optJSONObject("payload")
            // Every condition must hold for the send to count as confirmed. For example, a reply
            // with accepted true but seq 0, or with a different thread_id, throws and leaves the
            // attempt pending.
            if (
                !flag(result, "accepted") ||
                text(result, "client_event_id") != attempt.eventId ||
                event == null ||
                text(event, "room_id") != roomId ||
                text(event, "kind") != "message.user" ||
                payload?.let { value -> text(value, "thread_id") } != attempt.threadId ||
                payload?.opt("text") !is String ||
                event.optInt("seq") <= 0
            ) {
                throw IllegalStateException(
                    "The host did not confirm this message. Retry uses the same message identity.",
                )
            }
            // The confirmed event is shown at once rather than waiting for the next poll. When a
            // later poll returns the same seq, distinctBy keeps this earlier copy because current
            // comes first.
            events.value = mergeRoomEvents(events.value, listOf(event))
            pending.value = null
            // The draft is compared after trimming because the attempt text was trimmed. A draft
            // of " hi " sent as "hi" is still cleared.
            if (draft.value.trim() == attempt.text) draft.value = ""
            threadDraft.value = null
        }
    }

    // Keyed on lifecycle, client and roomId, so the observer is removed and re-added whenever any
    // of them changes.
    DisposableEffect(lifecycle, client, roomId) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) foreground.value = true
                // Dropping foreground changes a key of the polling effect, and the restarted
                // effect returns at once, so polling stops while the screen is not visible.
                if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                    foreground.value = false
                    live.value = false
                    val active = commandJob.value
                    // Only a command that is still running is cancelled. Its request may already
                    // have reached the host, which is why the message says the outcome is unknown
                    // rather than failed.
                    if (active?.isActive == true) {
                        commandJob.value?.cancel()
                        // Busy is cleared here at once instead of waiting for the cancelled job's
                        // finally block.
                        busy.value = false
                        failureMessage.value =
                            "The last action's outcome is unknown. Refresh before retrying; pending messages keep the same retry identity."
                    }
                }
            }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // A command still running when the screen leaves composition is cancelled as well.
            commandJob.value?.cancel()
        }
    }
    // The effect restarts, cancelling the previous loop, on each refresh bump and on each
    // foreground change.
    LaunchedEffect(client, roomId, foreground.value, bump.intValue) {
        if (!foreground.value) return@LaunchedEffect
        // The spinner shows only when there is no history yet. A refresh that already has events
        // keeps the list in view.
        loading.value = events.value.isEmpty()
        live.value = false
        // Page size for groups.log, taken from max_log_limit, defaulting to 200 and clamped to
        // 1..200. For example, 500 becomes 200, 0 becomes 1, and a missing value becomes 200.
        val max =
            try {
                // A malformed id is rejected before any network call.
                if (!validRoomId(roomId)) {
                    throw IllegalArgumentException("This group link is invalid.")
                }
                val value = client.call("groups.capabilities")
                val methods = roomMethods(value)
                // The host must report a driver and offer both groups.state and groups.log.
                // Otherwise polling never starts.
                if (!flag(value, "driver") || !methods.containsAll(setOf("groups.state", "groups.log"))) {
                    throw IllegalStateException("This host no longer supports group chats.")
                }
                capabilities.value = value
                value.optInt("max_log_limit", 200).coerceIn(1, 200)
            } catch (error: Exception) {
                failureMessage.value = failure(error)
                loading.value = false
                live.value = false
                return@LaunchedEffect
            }
        // Counts consecutive failed polls to pick the backoff delay, and is reset after each
        // success.
        var disconnects = 0
        try {
            while (true) {
                currentCoroutineContext().ensureActive()
                try {
                    val state = client.call("groups.state", body("room_id" to roomId))
                    val value = state.optJSONObject("room") ?: throw IllegalStateException("The group is unavailable.")
                    if (text(value, "room_id") != roomId) {
                        throw IllegalStateException("The host returned a different group identity.")
                    }
                    // A present, non-null disbanded_at leaves the screen through onBack and ends
                    // polling.
                    if (!value.isNull("disbanded_at") && value.has("disbanded_at")) {
                        onBack()
                        return@LaunchedEffect
                    }
                    val latest = value.optInt("latest_seq", 0).coerceAtLeast(0)
                    // Continue from the cursor only while it is still valid; otherwise reload the recent window.
                    var since = if (opened.value && latest >= cursor.intValue) cursor.intValue else (latest - 200).coerceAtLeast(0)
                    var next = since
                    var incoming = emptyList<JSONObject>()
                    // Pages are fetched until has_more is false, each page starting from the
                    // previous page's cursor.
                    while (true) {
                        val page = client.call("groups.log", body("room_id" to roomId, "since_seq" to since, "limit" to max))
                        // A page missing events, cursor or has_more is rejected as incompatible
                        // rather than read with defaults.
                        if (page.optJSONArray("events") == null || !page.has("cursor") || !page.has("has_more")) {
                            throw IllegalStateException("This group's history response is incompatible.")
                        }
                        val more = flag(page, "has_more")
                        next = page.optInt("cursor", -1)
                        // The cursor may never move backwards, and it must strictly advance when
                        // more pages are promised, otherwise this loop would never end. For
                        // example, since 750 with cursor 750 and has_more true throws.
                        if (next < since || (more && next <= since)) {
                            throw IllegalStateException("The group history did not advance. Refresh to reconnect.")
                        }
                        // Pages accumulate through mergeRoomEvents, so a long catch-up keeps only
                        // the newest 500 events.
                        incoming = mergeRoomEvents(incoming, rows(page, "events"))
                        if (!more) break
                        since = next
                    }
                    // Checked again before any state is written, so a cancelled run cannot
                    // overwrite state from a newer one.
                    currentCoroutineContext().ensureActive()
                    // The existing events are kept only when continuing from the cursor, the same
                    // condition used for since. A window reload replaces them.
                    val base = if (opened.value && latest >= cursor.intValue) events.value else emptyList()
                    events.value = mergeRoomEvents(base, incoming)
                    cursor.intValue = next
                    room.value = value
                    driver.value = state.optJSONObject("driver_status") ?: JSONObject()
                    // From now on, polls continue from the cursor instead of reloading the window.
                    opened.value = true
                    val send = pending.value
                    // A pending send that shows up in the log is treated as confirmed. This covers
                    // a send whose reply was lost or cancelled.
                    if (send != null && events.value.any { event -> text(event, "event_id") == send.serverEventId }) {
                        // This comparison uses the untrimmed draft, unlike send, so a draft with
                        // surrounding spaces is left in place.
                        if (draft.value == send.text) draft.value = ""
                        pending.value = null
                    }
                    loading.value = false
                    live.value = true
                    failureMessage.value = null
                    disconnects = 0
                    val working = flag(driver.value, "working")
                    val blocked = flag(driver.value, "blocked")
                    val counts = driver.value.optJSONObject("counts")
                    val stopping = counts?.optInt("stopping", 0) ?: 0
                    // Poll faster while the driver is busy.
                    delay(if (working || blocked || stopping != 0) 2_000L else 10_000L)
                } catch (error: Exception) {
                    // Rethrows when the effect has been cancelled, so a cancellation is not
                    // counted as a disconnect and retried.
                    currentCoroutineContext().ensureActive()
                    live.value = false
                    loading.value = false
                    failureMessage.value = failure(error)
                    // A 401 status ends polling. Only a refresh or a foreground change starts it
                    // again.
                    if (error is HermesException && error.statusCode == 401) break
                    // The backoff waits 1s, 2s, 5s and 10s after the first four failures in a row,
                    // and 30s after every failure from the fifth on.
                    delay(listOf(1_000L, 2_000L, 5_000L, 10_000L, 30_000L)[disconnects.coerceAtMost(4)])
                    disconnects++
                }
            }
        } catch (error: Exception) {
            // Errors thrown outside the inner handler end the loop and are shown.
            failureMessage.value = failure(error)
            loading.value = false
            live.value = false
        }
    }
    // The newest seq drives the auto-scroll effect, which reruns only when it changes.
    val last = events.value.lastOrNull()?.optInt("seq")
    LaunchedEffect(last) {
        if (events.value.isNotEmpty()) {
            val visible = list.layoutInfo.visibleItemsInfo.lastOrNull()
            // Follow new messages only when the user is already near the bottom.
            if (visible == null || visible.index >= list.layoutInfo.totalItemsCount - 4) {
                // The item count includes notices, prompts and the status pill, so this scrolls to
                // the very last row, not only the last event.
                list.scrollToItem((list.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
            }
        }
    }
    val capabilityGateway = text(capabilities.value, "authority_gateway_id")
    val roomGateway = text(room.value, "authority_gateway_id")
    // Read only applies only when both gateway ids are known and differ. A room with a blank
    // gateway is not read only, but it fails the authority check, so the read-only notice below is
    // shown instead once live.
    val readOnly =
        capabilityGateway.isNotBlank() &&
            roomGateway.isNotBlank() &&
            capabilityGateway != roomGateway
    val methods = roomMethods(capabilities.value)
    val authority = roomAuthorityMatches(capabilities.value, room.value)
    // Every action requires a resumed screen, a successful last poll, a matching gateway and no
    // command in flight.
    val canSend = foreground.value && live.value && authority && !busy.value
    FeatureFrame(
        title = text(room.value, "name", "Group chat"),
        subtitle =
            if (readOnly) {
                "Read only on this gateway"
            } else if (live.value) {
                "${rows(room.value, "members").size} bots · Connected"
            } else {
                "Connecting to your host"
            },
        onBack = onBack,
        onRefresh = { bump.intValue++ },
        actions = {
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = {
                    menuOpen.value = true
                }) {
                    Icon(
                        imageVector = Icons.Rounded.MoreVert,
                        contentDescription = "Group actions"
                    )
                }
                DropdownMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = {
                        menuOpen.value = false
                    },
                ) {
                    // Menu entries appear only for methods the host lists, and they are disabled,
                    // not hidden, when canSend is false.
                    if (methods.contains("groups.rename")) {
                        // Opening rename prefills the current name and clears renameRequest, so
                        // each menu open starts a new rename identity.
                        DropdownMenuItem(
                            text = { Text("Rename group") },
                            onClick = {
                                menuOpen.value = false
                                renameText.value = text(room.value, "name")
                                renameRequest.value = null
                                renameOpen.value = true
                            },
                            enabled = canSend,
                        )
                    }
                    if (methods.contains("groups.disband")) {
                        // Disband is also disabled while the driver reports any runs still
                        // stopping.
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = "Disband group",
                                    color = MaterialTheme.colorScheme.error
                                )
                            },
                            enabled = canSend && (driver.value.optJSONObject("counts")?.optInt("stopping", 0) ?: 0) == 0,
                            onClick = {
                                menuOpen.value = false
                                confirmDisband.value = true
                            },
                        )
                    }
                }
            }
        },
    ) { inset ->
        Column(
            Modifier.padding(inset).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Rows appear in a fixed order: spinner, error, gateway notices, history notice,
            // events, action prompts, then the working pill.
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                state = list,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (loading.value) item { FeatureLoading() }
                failureMessage.value?.let { value ->
                    item {
                        // The error row's retry restarts polling, the same as the toolbar refresh.
                        FeatureError(value) {
                            bump.intValue++
                        }
                    }
                }
                if (readOnly) item {
                    FeatureEmpty(
                        "This group belongs to another gateway",
                        "History remains readable. Connect through the group's owning gateway to send or manage it."
                    )
                }
                if (live.value && !readOnly && !authority) item {
                    FeatureEmpty(
                        "This group is read only",
                        "The host did not confirm the group's owning gateway. History remains readable."
                    )
                }
                // Once the cursor passes 200, the host's log has more events than the window this
                // screen loads, so older history may be missing.
                if (cursor.intValue > 200) item {
                    Text(
                        text = "Showing the latest loaded group history.",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Only these kinds are drawn. Other events still count toward seq, the cursor and
                // the 500 cap.
                val visible = events.value.filter { event ->
                    text(event, "kind") in listOf("message.user", "message.member", "turn.failed", "turn.cancelled", "room.stop_requested", "room.renamed")
                }
                if (!loading.value && visible.isEmpty() && failureMessage.value == null) item {
                    FeatureEmpty(
                        "No messages",
                        "Mention a bot by its handle, or use @all to bring everyone in."
                    )
                }
                // Seq works as a key because mergeRoomEvents leaves each seq only once.
                // RoomEventItem yields a lambda that is applied to this item scope and index.
                items(visible.size, key = { index -> visible[index].optInt("seq") }) { index ->
                    RoomEventItem(visible, room, threadDraft)(this, index)
                }
                val prompts = rows(driver.value, "pending_actions")
                // A prompt's key is its kind, task_id and request_id joined together.
                items(prompts.size, key = { index -> prompts[index].let { action -> text(action, "kind") + text(action, "task_id") + text(action, "request_id") } }) { index ->
                    RoomActionItem(prompts, methods, scope, client, roomId, canSend, busy, failureMessage, bump, commandJob)(this, index)
                }
                if (flag(driver.value, "working")) item { StatusPill("Your bots are working") }
            }
            Column(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background).imePadding().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Shown only when an attempt is pending and nothing is running, which is after a
                // send failed, went unconfirmed or was cancelled.
                if (pending.value != null && !busy.value) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Message outcome unknown",
                            Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        TextButton(
                            onClick = {
                                send(true)
                            },
                            enabled = canSend && methods.contains("groups.send"),
                        ) { Text("Retry") }
                        // Discarding goes through a confirmation dialog rather than clearing the
                        // attempt at once.
                        TextButton(onClick = {
                            discardDraft.value = true
                        }) { Text(text = "Discard retry") }
                    }
                }
                if (threadDraft.value != null) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Replying in a thread",
                            Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        TextButton(onClick = {
                            threadDraft.value = null
                        }) { Text("Cancel") }
                    }
                }
                Row(
                    verticalAlignment = Alignment.Bottom,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Locked while read only or while a send is pending, so the draft cannot drift
                    // from the attempt being retried.
                    OutlinedTextField(
                        draft.value,
                        {
                            draft.value = it
                        },
                        enabled = !readOnly && pending.value == null,
                        placeholder = { Text(text = "Message your bots\u2026") },
                        maxLines = 5,
                        shape = RoundedCornerShape(14.dp),
                        modifier = Modifier.weight(1f),
                    )
                    // Stop appears only while the driver is working and the host offers
                    // groups.stop.
                    if (flag(driver.value, "working") && methods.contains("groups.stop")) {
                        IconButton(onClick = {
                            runCommand {
                                stopRoomGroup(client, roomId)
                            }
                        }, enabled = canSend) {
                            Icon(
                                imageVector = Icons.Rounded.Stop,
                                contentDescription = "Stop group work",
                                tint = MaterialTheme.colorScheme.error
                            )
                        }
                    }
                    // The draft must fit in 65,536 bytes, measured as UTF-8 before trimming. For
                    // example, 20,000 three-byte characters make 60,000 bytes and pass, while
                    // 22,000 make 66,000 and are blocked.
                    FilledIconButton(
                        onClick = {
                            send(false)
                        },
                        enabled = canSend && pending.value == null && methods.contains("groups.send") && draft.value.isNotBlank() && draft.value.toByteArray().size <= 65_536,
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Rounded.Send,
                            contentDescription = "Send"
                        )
                    }
                }
            }
        }
    }
    // Confirming clears only the pending attempt. The draft text stays, so the field unlocks with
    // it still filled in.
    if (discardDraft.value) {
        ConfirmAction(
            "Discard this pending retry?",
            "Unlocks the draft without retrying. A message already accepted by your host may still be running; discarding the retry does not cancel it.",
            "Discard retry",
            { discardDraft.value = false },
        ) {
            pending.value = null
            discardDraft.value = false
        }
    }
    // An outside tap cannot close the dialog while busy. The name limit counts code points, so an
    // emoji made of a surrogate pair counts as 1 of the 200.
    if (renameOpen.value) {
        AlertDialog(
            onDismissRequest = {
                if (!busy.value) renameOpen.value = false
            },
            title = { Text("Rename group") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Locked once a rename id exists, so Retry rename sends the same name with the
                    // same id.
                    OutlinedTextField(
                        value = renameText.value,
                        onValueChange = { value ->
                            renameText.value = value
                        },
                        enabled = renameRequest.value == null,
                        label = { Text(text = "Name") },
                    )
                    // Shows the screen-wide failure message, so an error from the rename command
                    // appears inside the dialog.
                    failureMessage.value?.let { value ->
                        Text(value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // The rename identity is kept so a retry is recognised by the host.
                        val id = renameRequest.value ?: UUID.randomUUID().toString().also { value -> renameRequest.value = value }
                        runCommand {
                            // The host's room is applied at once. The bump after success refetches it anyway.
                            renameRoom(client, roomId, id, renameText, room, renameOpen)
                        }
                    },
                    enabled = canSend && renameText.value.isNotBlank() && renameText.value.codePointCount(0, renameText.value.length) <= 200,
                ) { Text(if (renameRequest.value == null) "Rename" else "Retry rename") }
            },
            dismissButton = {
                TextButton(onClick = { renameOpen.value = false }, enabled = !busy.value) { Text("Cancel") }
            },
        )
    }
    if (confirmDisband.value) {
        ConfirmAction(
            title = "Disband this group?",
            message = "Ends this group on your host and removes its shared history from the active group list. This cannot be undone.",
            confirmLabel = "Disband",
            onDismiss = {
                confirmDisband.value = false
            },
        ) {
            // The confirmation closes before the command starts. A failed disband shows its error
            // on the screen, not in the dialog.
            confirmDisband.value = false
            runCommand {
                // The screen is left only after the host confirms the disband; a failure keeps it
                // open.
                disbandRoom(client, roomId, onBack)
            }
        }
    }
}
