/*
 * Builds and drives a bottom sheet that reads a live session's reasoning effort, fast mode and
 * auto-approval settings from a Hermes host and writes changes back with config.set. A load effect
 * resolves the runtime id, gathers the model catalog and two config values through optionalCall,
 * resumes the session to get its info block, and turns all of that into RuntimeValues via
 * runtimeValues. Each control then calls apply, which sends one setting, checks the reply with
 * runtimeSettingConfirmed and patches the shown values. A RuntimeOwner shared by both paths
 * carries an active flag, a revision counter and the confirmed runtime id, so results from a
 * closed sheet, a superseded load or a changed session are dropped, and checkOwner is re-run
 * around the host calls.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obletec.hermex.R
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.HermesException
import com.obletec.hermex.data.Session
import com.obletec.hermex.data.Wire
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Merges four host replies into the values the sheet shows; a control is left null, or with no
 * options, when the replies give no evidence that it applies to this model.
 */
fun runtimeValues(
    catalog: JSONObject,
    info: JSONObject,
    reasoning: JSONObject?,
    fast: JSONObject?,
): RuntimeValues {
    val model = Wire.text(catalog, "model")
    val provider = Wire.text(catalog, "provider")
    val providers = Wire.objects(catalog.optJSONArray("providers"))
    // The provider whose slug equals the catalog's provider wins; only if none matches does the
    // first provider flagged is_current stand in, and with neither the capabilities below are
    // null.
    val active = providers.firstOrNull { Wire.text(it, "slug") == provider }
        ?: providers.firstOrNull { Wire.bool(it, "is_current") }
    // Capabilities are looked up by the model name itself, so a model missing from the provider's
    // capability map switches off reasoning and capability-based fast mode.
    val capabilities = active
        ?.optJSONObject("capabilities")
        ?.optJSONObject(model)
    // The reasoning config reply takes precedence over the session info, and a blank value at
    // either level counts as absent; for example a config value of "" with info reasoning_effort
    // "high" yields "high".
    val effort = reasoning?.let { Wire.text(it, "value") }
        ?.takeIf(String::isNotBlank)
        ?: Wire.text(info, "reasoning_effort").takeIf(String::isNotBlank)
    // Only the exact strings fast and normal from the config reply decide; any other value falls
    // back to the info flag, and only if that is a real JSON boolean, otherwise the mode is
    // unknown.
    val fastMode = when {
        fast?.let { Wire.text(it, "value") } == "fast" -> true
        fast?.let { Wire.text(it, "value") } == "normal" -> false
        info.opt("fast") is Boolean -> Wire.bool(info, "fast")
        else -> null
    }
    // Reasoning needs all three: a capability entry, its reasoning flag, and a known current
    // effort.
    val reasoningSupported = capabilities != null && Wire.bool(capabilities, "reasoning") && effort != null
    // A missing key reads as null, which differs from false, so disabling is allowed unless the
    // host says false explicitly; with no capabilities at all it is also allowed, though the
    // options list is then empty anyway.
    val canDisable = capabilities?.opt("can_disable_reasoning") != false
    val effortOptions = if (reasoningSupported) {
        // The order of this fixed list is the order shown in the dropdown; for example with
        // can_disable_reasoning false the menu starts at minimal.
        listOf("none", "minimal", "low", "medium", "high", "xhigh", "max", "ultra")
            .filter { it != "none" || canDisable }
    } else {
        emptyList()
    }
    // Fast mode is offered only when its current state is known and either on or advertised by the
    // model capability: a known false with no fast capability hides the switch, and an unknown
    // state hides it even when the capability is set.
    return RuntimeValues(
        model = model,
        effort = effort.takeIf { reasoningSupported },
        effortWire = Wire.text(info, "reasoning_effort_wire"),
        effortOptions = effortOptions,
        fast = fastMode.takeIf { it == true || capabilities?.let { caps -> Wire.bool(caps, "fast") } == true },
        yolo = if (info.opt("yolo") is Boolean) Wire.bool(info, "yolo") else null,
        approvalMode = Wire.text(info, "approval_mode"),
    )
}

/**
 * True only when the reply echoes the same key, asks for no further confirmation and holds the
 * submitted value; for yolo the value is compared as "1" or "0" and the reply must also be scoped
 * to the session, so submitting on matches a reply of key yolo, value "1", scope session.
 */
fun runtimeSettingConfirmed(key: String, value: String, reply: JSONObject) =
    Wire.text(reply, "key") == key &&
        !Wire.bool(reply, "confirm_required") &&
        Wire.text(reply, "value") == (
            if (key == "yolo") {
                if (value == "on") "1" else "0"
            } else {
                value
            }
            ) &&
        (key != "yolo" || Wire.text(reply, "scope") == "session")

/**
 * Shows the controls for one session; onDismiss closes the sheet and onChanged runs after each
 * setting the host confirms.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun RuntimeControlsSheet(
    client: HermesClient,
    session: Session,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
) {
    // A new owner is made whenever the client, session id or profile changes, and because every
    // state below is remembered against it, that change also resets values, flags and the pending
    // job.
    val owner = remember(client, session.id, session.profile) { RuntimeOwner() }
    var values by remember(owner) { mutableStateOf(RuntimeValues()) }
    var loading by remember(owner) { mutableStateOf(true) }
    var applying by remember(owner) { mutableStateOf(false) }
    var message by remember(owner) { mutableStateOf<String?>(null) }
    var reload by remember(owner) { mutableIntStateOf(0) }
    var openEffort by remember(owner) { mutableStateOf(false) }
    var confirmYolo by remember(owner) { mutableStateOf(false) }
    // Holds the last launched apply job so it can be cancelled when the sheet leaves composition.
    var operation by remember(owner) { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    // apply's callback runs after a suspension, so it must read the newest onChanged rather than
    // the one captured when the job started.
    val latestChanged by rememberUpdatedState(onChanged)

    DisposableEffect(owner) {
        onDispose {
            // Marking the owner inactive first makes any in-flight load or apply discard its
            // writes, and currentRuntime turns their later checks into cancellation.
            owner.active = false
            operation?.cancel()
        }
    }

    // Runs on first show and each time Refresh bumps reload; the revision taken here lets only the
    // newest run touch the state.
    LaunchedEffect(owner, reload) {
        val revision = ++owner.revision
        loading = true
        message = null
        try {
            // Legacy clients are refused up front; the error lands in message like any other
            // failure.
            if (client.isLegacy) {
                throw IllegalArgumentException("Runtime controls require a direct Hermes host.")
            }
            val runtimeId = currentRuntime(owner, client, session)
            val sessionParams = JSONObject()
                .put("session_id", runtimeId)
                .put("profile", session.profile)
            // A missing catalog becomes an empty object, which yields no provider or capabilities
            // and so no reasoning control.
            val loadedCatalog = optionalCall(
                runtimeId, client, owner, session, "model.options", sessionParams,
            ) ?: JSONObject()
            // Each config.get copies sessionParams through its string form before adding the key,
            // so the shared object is not mutated and each request carries exactly one key.
            val reasoningConfig = optionalCall(
                runtimeId, client, owner, session, "config.get",
                JSONObject(sessionParams.toString()).put("key", "reasoning"),
            )
            val fastConfig = optionalCall(
                runtimeId, client, owner, session, "config.get",
                JSONObject(sessionParams.toString()).put("key", "fast"),
            )
            // Rechecks after the optional reads so that a session switch during them stops the
            // load before session.resume.
            checkOwner(owner, client, session, runtimeId)
            // The resume reply is how this load reads the session's info block, including yolo,
            // approval_mode and the reasoning fields, without pulling messages.
            val resumed = client.call(
                "session.resume",
                JSONObject()
                    .put("session_id", session.id)
                    .put("profile", session.profile)
                    .put("source", "gui")
                    .put("close_on_disconnect", false)
                    .put("omit_messages", true),
            )
            checkOwner(owner, client, session, runtimeId)
            // The resumed session id must equal the runtime id the other reads used; otherwise the
            // catalog and configs may describe a different runtime.
            if (Wire.text(resumed, "session_id") != runtimeId) {
                throw IllegalArgumentException(
                    "The live session changed. Reconnect the conversation and reopen these controls.",
                )
            }
            if (owner.active && owner.revision == revision) {
                // owner.runtime is set only here, so apply declines to send anything until one
                // load has fully succeeded.
                owner.runtime = runtimeId
                values = runtimeValues(
                    loadedCatalog,
                    resumed.optJSONObject("info") ?: JSONObject(),
                    reasoningConfig,
                    fastConfig,
                )
            }
        } catch (timeout: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so it has to be caught
            // before the rethrow below or a host timeout would end the effect with no message.
            if (owner.active && owner.revision == revision) {
                message = "The host did not answer. Refresh to read these controls."
            }
        } catch (cancelled: CancellationException) {
            // Other cancellations, including the one currentRuntime throws after close, propagate
            // so the effect ends quietly.
            throw cancelled
        } catch (error: Exception) {
            if (owner.active && owner.revision == revision) {
                message = error.message ?: "Runtime controls could not be read."
            }
        } finally {
            // A superseded run leaves loading alone, since the newer run owns it.
            if (owner.active && owner.revision == revision) loading = false
        }
    }

    // While a setting is being applied the sheet refuses to hide, and the dismiss request and
    // close button are ignored or disabled the same way, so the outcome has a visible place to
    // land.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !applying || it != SheetValue.Hidden },
    )
    ModalBottomSheet(
        onDismissRequest = { if (!applying) onDismiss() },
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 660.dp)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Runtime controls",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                IconButton(
                    onClick = onDismiss,
                    enabled = !applying,
                ) { Icon(Icons.Rounded.Close, stringResource(R.string.cd_close)) }
            }
            if (values.model.isNotBlank()) {
                Text(
                    values.model,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (loading || applying) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            message?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Refresh restarts the load effect by changing one of its keys.
                TextButton(
                    onClick = { reload += 1 },
                    enabled = !applying && !loading,
                ) { Text("Refresh") }
            }

            values.effort?.let { effort ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Reasoning effort", style = MaterialTheme.typography.bodyMedium)
                        // The hint appears only when the host's wire value differs from the named
                        // effort; a successful apply clears effortWire, hiding it.
                        if (values.effortWire.isNotBlank() && values.effortWire != effort) {
                            Text(
                                "Host sends ${values.effortWire}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    Box {
                        OutlinedButton(
                            onClick = { openEffort = true },
                            enabled = !loading && !applying,
                            shape = RoundedCornerShape(12.dp),
                            contentPadding = PaddingValues(10.dp, 6.dp),
                        ) {
                            Text(effort)
                            Icon(Icons.Rounded.ArrowDropDown, null, Modifier.size(18.dp))
                        }
                        DropdownMenu(
                            expanded = openEffort,
                            onDismissRequest = { openEffort = false },
                        ) {
                            // Each choice goes through apply, and the current effort is disabled
                            // so reselecting it sends nothing; apply returns the previous job when
                            // it declines, so the stored operation is kept.
                            values.effortOptions.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option) },
                                    onClick = {
                                        openEffort = false
                                        operation = apply(
                                            scope, owner, client, session, value = { values },
                                            setValue = { values = it }, loading = { loading },
                                            setLoading = { loading = it },
                                            applying = { applying }, setApplying = { applying = it },
                                            setMessage = { message = it }, changed = { latestChanged() },
                                            operation = operation, key = "reasoning", submitted = option,
                                        )
                                    },
                                    enabled = !applying && option != effort,
                                )
                            }
                        }
                    }
                }
                HorizontalDivider()
            }

            // The switch submits fast or normal, the same strings runtimeValues reads back from
            // the fast config.
            values.fast?.let { fast ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Fast mode",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Switch(
                        checked = fast,
                        onCheckedChange = {
                            operation = apply(
                                scope, owner, client, session, value = { values },
                                setValue = { values = it }, loading = { loading },
                                setLoading = { loading = it },
                                applying = { applying }, setApplying = { applying = it },
                                setMessage = { message = it }, changed = { latestChanged() },
                                operation = operation, key = "fast",
                                submitted = if (it) "fast" else "normal",
                            )
                        },
                        enabled = !loading && !applying,
                    )
                }
                HorizontalDivider()
            }

            values.yolo?.let { enabled ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Session auto-approval", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "Allow commands without confirmation",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Turning auto-approval on first opens the confirmation dialog; turning it off
                    // applies at once.
                    Switch(
                        checked = enabled,
                        onCheckedChange = {
                            if (it) {
                                confirmYolo = true
                            } else {
                                operation = apply(
                                    scope, owner, client, session, value = { values },
                                    setValue = { values = it }, loading = { loading },
                                    setLoading = { loading = it },
                                    applying = { applying }, setApplying = { applying = it },
                                    setMessage = { message = it }, changed = { latestChanged() },
                                    operation = operation, key = "yolo",
                                    submitted = "off",
                                )
                            }
                        },
                        enabled = !loading && !applying,
                    )
                }
            }
            // The policy line is shown whenever the host reports one, even if no control is
            // available.
            values.approvalMode.takeIf(String::isNotBlank)?.let {
                Text(
                    "Host approval policy: $it" +
                        if (it == "off") {
                            ". Commands are already auto-approved by the host."
                        } else {
                            ""
                        },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The empty notice appears only after a load that ended without an error and left all
            // three controls null.
            if (
                !loading &&
                message == null &&
                values.effort == null &&
                values.fast == null &&
                values.yolo == null
            ) {
                Text(
                    "This host reports no supported runtime controls for this session.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                "Changes apply to this session.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    // Confirming runs the same apply path with on, which runtimeSettingConfirmed then expects back
    // as "1" with session scope.
    if (confirmYolo) {
        AlertDialog(
            onDismissRequest = { confirmYolo = false },
            title = { Text("Allow commands without confirmation?") },
            text = {
                Text(
                    "Hermes will allow future commands in this session without asking. File writes and edits still require confirmation.",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmYolo = false
                        operation = apply(
                            scope, owner, client, session, value = { values },
                            setValue = { values = it }, loading = { loading },
                            setLoading = { loading = it },
                            applying = { applying }, setApplying = { applying = it },
                            setMessage = { message = it }, changed = { latestChanged() },
                            operation = operation, key = "yolo",
                            submitted = "on",
                        )
                    },
                ) { Text("Enable") }
            },
            dismissButton = {
                TextButton(onClick = { confirmYolo = false }) { Text("Cancel") }
            },
        )
    }
}

/**
 * Starts one config.set for a single setting and returns its job. The getters are read when the
 * job needs them, so value() sees the sheet's state as it is after the reply, not as it was at
 * launch.
 */
private fun apply(
    scope: CoroutineScope,
    owner: RuntimeOwner,
    client: HermesClient,
    session: Session,
    value: () -> RuntimeValues,
    setValue: (RuntimeValues) -> Unit,
    loading: () -> Boolean,
    setLoading: (Boolean) -> Unit,
    applying: () -> Boolean,
    setApplying: (Boolean) -> Unit,
    setMessage: (String?) -> Unit,
    changed: () -> Unit,
    operation: Job?,
    key: String,
    submitted: String,
): Job? {
    // Nothing is sent while another apply or a load is running, after close, or before a load has
    // stored a runtime id.
    if (applying() || loading() || !owner.active) return operation
    val runtimeId = owner.runtime ?: return operation
    setApplying(true)
    setMessage(null)
    // Bumping the revision means a load that started earlier can no longer write values, message
    // or loading.
    owner.revision += 1
    return scope.launch {
        // Once the request is sent, a failure no longer proves the host left the setting unchanged.
        var mayHaveReachedHost = false
        try {
            // Fails before sending if the session or runtime changed since the load, so the
            // message names that cause.
            checkOwner(owner, client, session, runtimeId)
            val params = JSONObject()
                .put("session_id", runtimeId)
                .put("profile", session.profile)
                .put("scope", "session")
                .put("key", key)
                .put("value", submitted)
            // Set just before the call, so a failure from checkOwner above is still reported with
            // its own message.
            mayHaveReachedHost = true
            val result = client.call("config.set", params)
            checkOwner(owner, client, session, runtimeId)
            // An unconfirmed reply is treated as a failure after sending, so it shows the
            // uncertain-outcome text rather than its own.
            if (!runtimeSettingConfirmed(key, submitted, result)) {
                throw IllegalArgumentException(
                    "The host did not confirm this setting. Refresh before trying again.",
                )
            }
            // The shown values are patched from the submitted string rather than re-read; for
            // reasoning the wire hint is cleared because its old value no longer applies.
            val current = value()
            setValue(
                when (key) {
                    "reasoning" -> current.copy(
                        effort = submitted,
                        effortWire = "",
                    )
                    "fast" -> current.copy(fast = submitted == "fast")
                    "yolo" -> current.copy(yolo = submitted == "on")
                    else -> current
                },
            )
            changed()
        } catch (timeout: TimeoutCancellationException) {
            // A timeout after sending leaves the host state unknown, so the user is sent to
            // Refresh.
            if (owner.active) {
                setMessage("The setting's outcome is uncertain. Refresh to read the host's current value.")
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (owner.active) {
                setMessage(
                    if (!mayHaveReachedHost || error is HermesException) {
                        error.message ?: "The host refused this setting."
                    } else {
                        "The setting's outcome is uncertain. Refresh to read the host's current value."
                    },
                )
                // A 403 or -32601 rebuilds the values from RuntimeValues defaults, carrying over
                // only the model and approval mode.
                if ((error as? HermesException)?.statusCode in setOf(403, -32601)) {
                    val current = value()
                    setValue(
                        RuntimeValues(
                            model = current.model,
                            approvalMode = current.approvalMode,
                        ),
                    )
                }
            }
        } finally {
            // Cleared only while the owner is active; after close the state belongs to a
            // composition that is gone.
            if (owner.active) setApplying(false)
        }
    }
}

// Methods the host does not implement or forbids read as absent instead of failing.
private suspend fun optionalCall(
    runtimeId: String,
    client: HermesClient,
    owner: RuntimeOwner,
    session: Session,
    method: String,
    params: JSONObject,
): JSONObject? {
    return try {
        // The owner check runs before each call, so a switch between the three optional reads
        // stops the next one.
        checkOwner(owner, client, session, runtimeId)
        client.call(method, params)
    } catch (error: HermesException) {
        // Only these two status codes are absorbed; other HermesExceptions and every non-Hermes
        // error still abort the load.
        if (error.statusCode == 403 || error.statusCode == -32601) null else throw error
    }
}

/**
 * Resolves the runtime id for the sheet's session, failing when the sheet is closed, another
 * session or profile is current, or the id is null or blank.
 */
private fun currentRuntime(owner: RuntimeOwner, client: HermesClient, session: Session): String {
    // Throwing a CancellationException here makes the callers' handlers rethrow it instead of
    // showing a message.
    if (!owner.active) throw CancellationException("This control panel was closed.")
    val current = client.currentSession
    if (current == null || current.id != session.id || current.profile != session.profile) {
        throw IllegalArgumentException(
            "This session is no longer open. Close the controls and reopen the conversation.",
        )
    }
    // A null or blank id is read as the session being between connections.
    return client.currentRuntimeId?.takeIf(String::isNotBlank)
        ?: throw IllegalStateException("The session is reconnecting. Retry when it is connected.")
}

private fun checkOwner(
    owner: RuntimeOwner,
    client: HermesClient,
    session: Session,
    runtimeId: String,
) {
    // Compares the current runtime id with the one captured at the start of a load or apply, so
    // work that began on one runtime stops at its next check if the session moved to another.
    if (currentRuntime(owner, client, session) != runtimeId) {
        throw IllegalArgumentException(
            "The live session changed. Refresh these controls before applying a setting.",
        )
    }
}
