package com.obletec.hermex.ui.features

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Create button for the bot dialog. It is enabled only when no creation is running, the name
 * passes validProfileName, and the name is not already in list, unless setup failed. The label
 * follows the same states: creating, retry, or plain create.
 */
@Composable
private fun CreateBotDialogActions(
    scope: kotlinx.coroutines.CoroutineScope,
    client: HermesClient,
    name: String,
    onChanged: () -> Unit,
    list: List<JSONObject>,
    creating: MutableState<Boolean>,
    state1: MutableState<*>,
    state2: MutableState<*>,
    setupFailed: MutableState<Boolean>,
    state4: MutableState<*>,
    state5: MutableState<*>,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>
) {
    // After a failed setup the name already exists, so a retry may reuse it.
    TextButton(remember(scope, client, name, onChanged) {
        {
            // The request runs in the caller's scope, so it outlives this recomposition but is
            // cancelled along with that scope.
            scope.launch {
                botCreateDialogCreate(client, name, onChanged, creating, state1, state2, setupFailed, state4, state5, state6, state7, state8)
            }
        }
    }, enabled = !botCreateDialogIsCreating159(creating) && validProfileName(name) && (botCreateDialogHasError162(setupFailed) || list.none { text(it, "name") == name })) { Text(if (botCreateDialogIsCreating159(creating)) "Creating\u2026" else if (botCreateDialogHasError162(setupFailed)) "Retry setup" else "Create") }
}

/**
 * Dismiss stays disabled while a creation is running, so the dialog cannot close mid-request.
 * After a failed setup it reads "Close" rather than "Cancel".
 */
@Composable
private fun CreateBotDialogDismiss(onDismiss: () -> Unit, creating: MutableState<Boolean>, setupFailed: MutableState<Boolean>) {
    TextButton(onDismiss, enabled = !botCreateDialogIsCreating159(creating)) { Text(if (botCreateDialogHasError162(setupFailed)) "Close" else "Cancel") }
}

/**
 * These public change handlers only forward to the private setters below. They let field callbacks
 * elsewhere update dialog state without direct access to those setters.
 */
fun botCreateDialogTextChange182(state: MutableState<String>, it: String) {
    botCreateDialogSetText148(state, it)
}

fun botCreateDialogTextChange185(state: MutableState<String>, it: String) {
    botCreateDialogSetText151(state, it)
}

fun botCreateDialogTextChange187(state: MutableState<String>, it: String) {
    botCreateDialogSetText154(state, it)
}

fun botCreateDialogFlagChange189(state: MutableState<Boolean>, z: Boolean) {
    botCreateDialogSetFlag157(state, z)
}

/**
 * Replaces the whole list rather than editing it in place, so readers of this state see one new
 * value.
 */
private fun botsManageSetList11(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}

fun botsManageSetText17(state: MutableState<String>, s: String) {
    state.value = s
}

fun botsManageSetIndex20(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun botsManageSetText23(state: MutableState<String>, s: String) {
    state.value = s
}

fun botsManageSetBot32(state: MutableState<JSONObject>, bot: JSONObject) {
    state.value = bot
}

fun botsManageSetBot38(state: MutableState<JSONObject>, bot: JSONObject) {
    state.value = bot
}

fun botsManageSetBot41(state: MutableState<JSONObject>, bot: JSONObject) {
    state.value = bot
}

private fun botEditorSetText106(state: MutableState<String>, s: String) {
    state.value = s
}

fun botsManageSetText44(state: MutableState<String>, s: String) {
    state.value = s
}

private fun botEditorSetText109(state: MutableState<String>, s: String) {
    state.value = s
}

fun botEditorSetText121(state: MutableState<String>, s: String) {
    state.value = s
}

fun botEditorSetBot103(state: MutableState<JSONObject>, bot: JSONObject) {
    state.value = bot
}

private fun botEditorSetText112(state: MutableState<String>, s: String) {
    state.value = s
}

private fun botEditorSetText115(state: MutableState<String>, s: String) {
    state.value = s
}

private fun botCreateDialogSetText148(state: MutableState<String>, s: String) {
    state.value = s
}

private fun botCreateDialogSetText151(state: MutableState<String>, s: String) {
    state.value = s
}

private fun botCreateDialogSetText154(state: MutableState<String>, s: String) {
    state.value = s
}

fun botCreateDialogSetText172(state: MutableState<String>, s: String) {
    state.value = s
}
