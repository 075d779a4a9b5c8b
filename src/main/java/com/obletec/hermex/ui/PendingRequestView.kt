/*
 * Renders one pending request from the host as a tinted card and sends the user's reply back
 * through one of three callbacks. PendingRequestView reads the request's method and picks one of
 * four layouts. Approvals offer a set of permission buttons. Clarifications show one or more
 * questions, each answered by a choice, a checklist or free text. Secret and sudo prompts take
 * masked input. Drafts live in remembered Compose state keyed by the request id (and the question
 * id where there is one), so a new request starts with empty fields.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.obletec.hermex.data.Wire

import org.json.JSONArray
import org.json.JSONObject

/**
 * onApproval receives one of the choice keys "once", "session", "always" or "deny". onAnswer
 * receives the answer text and the question id, which is null when params hold a single unnamed
 * question. onSecret receives the typed value, or an empty string when the user skips.
 */
@Composable
fun PendingRequestView(
    request: JSONObject, onApproval: (String) -> Unit,
    onAnswer: (String, String?) -> Unit, onSecret: (String) -> Unit
) {
    // A missing params object becomes an empty one, so every child can read keys without null
    // checks and falls back to its default prompt text.
    val params = request.optJSONObject("params") ?: JSONObject()
    val method = Wire.text(request, "method")
    val requestId = Wire.text(request, "id")
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.34f),
        shape = MaterialTheme.shapes.large,
        tonalElevation = 2.dp,
    ) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Methods other than the four listed get a read-only card with no buttons, and none of
            // the callbacks is called.
            when (method) {
                "approval" -> ApprovalRequest(params, onApproval)
                "clarify" -> ClarifyRequest(requestId, params, onAnswer)
                "secret", "sudo" -> SecretRequest(requestId, method, params, onSecret)
                else -> {
                    Text(
                        "Review on host",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary
                    )
                    // Wire.text is given three candidate keys here. Only a blank result falls back
                    // to the generic host message.
                    val prompt = Wire.text(params, "prompt", "description", "message")
                    Text(
                        prompt.ifBlank { "This request needs to be completed on the host." },
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ApprovalRequest(params: JSONObject, onApproval: (String) -> Unit) {
    Text(
        "Your approval is needed",
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary
    )
    val description = Wire.text(params, "description")
    val command = Wire.text(params, "command")
    if (description.isNotBlank()) Text(description, style = MaterialTheme.typography.bodyMedium)
    if (command.isNotBlank()) {
        Surface(
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.7f),
            shape = MaterialTheme.shapes.medium
        ) {
            SelectionContainer {
                Text(
                    command,
                    modifier = Modifier.padding(12.dp),
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
    // An explicit choices array is filtered to the four known keys, and "deny" is always appended.
    // For example, ["always","foo","once"] becomes ["always","once","deny"], while ["deny","once"]
    // stays ["deny","once"] because distinct drops the second "deny". The server's order is kept.
    val choiceSet = setOf("once", "session", "always", "deny")
    val choices = if (params.has("choices")) {
        (strings(params.optJSONArray("choices")).filter { it in choiceSet } + "deny").distinct()
    } else buildList {
        // Without a choices array, "once" and "deny" are always offered. "session" needs
        // smart_denied to be false and allow_session to be absent or true. "always" sits inside
        // that branch, so it also needs the session condition plus allow_permanent being absent or
        // true. With smart_denied set, the list is just [once, deny].
        add("once")
        if (!Wire.bool(params, "smart_denied") &&
            (!params.has("allow_session") || Wire.bool(params, "allow_session"))
        ) {
            add("session")
            if (!params.has("allow_permanent") || Wire.bool(params, "allow_permanent")) add("always")
        }
        add("deny")
    }
    // The warning appears only when the permanent option is actually offered.
    if ("always" in choices)
        Text(
            "Always allow saves an approval rule for this bot.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        for (choice in choices) {
            // choices can only hold the four known keys, so the else branch is reached only by
            // "deny".
            val label = when (choice) {
                "once" -> "Allow once"
                "session" -> "This session"
                "always" -> "Always allow"
                else -> "Deny"
            }
            // "Allow once" is the single filled button, giving it the most emphasis. "Deny" is
            // drawn in the error colour.
            if (choice == "once")
                Button(onClick = { onApproval(choice) }) { Text(label) }
            else TextButton(onClick = { onApproval(choice) }) {
                Text(
                    label,
                    color = if (choice == "deny") MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

@Composable
private fun ClarifyRequest(
    requestId: String,
    params: JSONObject,
    onAnswer: (String, String?) -> Unit
) {
    Text(
        "A question for you",
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary
    )
    // When the questions array is missing or empty, params itself is treated as one question with
    // a null id and no persisted answer.
    val questions = Wire.objects(params.optJSONArray("questions"))
    if (questions.isEmpty()) Question(requestId, null, params, null, onAnswer)
    else {
        // Answers are looked up by question id. A key present with a JSON null counts as
        // unanswered, so the input is shown again.
        val answers = params.optJSONObject("answers") ?: JSONObject()
        questions.forEachIndexed { index, question ->
            val qid = Wire.text(question, "qid", "id").takeIf { it.isNotBlank() } ?: return@forEachIndexed
            if (index > 0) HorizontalDivider(
                Modifier.padding(vertical = 6.dp),
                color = MaterialTheme.colorScheme.outlineVariant
            )
            Question(
                requestId,
                qid,
                question,
                if (answers.has(qid) && !answers.isNull(qid)) answers.optString(qid) else null,
                onAnswer
            )
        }
    }
}

@Composable
private fun Question(
    requestId: String, questionId: String?, question: JSONObject,
    persistedAnswer: String?, onAnswer: (String, String?) -> Unit
) {
    val prompt = Wire.text(question, "question", "prompt")
    Text(
        prompt.ifBlank { "The agent needs more information before continuing." },
        style = MaterialTheme.typography.bodyMedium
    )
    // An answered question shows only its stored answer and returns before any input state or
    // controls are created.
    if (persistedAnswer != null) {
        Text(
            "Answered · $persistedAnswer",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge
        )
        return
    }
    // "choices_offered" is read only when "choices" is absent or not an array. Blank and
    // non-string entries are dropped.
    val choices = strings(question.optJSONArray("choices") ?: question.optJSONArray("choices_offered"))
    val multiple = Wire.bool(question, "multi_select")
    // Keying by both ids discards the draft text and selection whenever a different request or
    // question is shown.
    val freeform = remember(requestId, questionId) { mutableStateOf("") }
    val selected = remember(requestId, questionId) { mutableStateOf(emptyList<String>()) }
    // In multi-select mode, checkboxes only change the local selection, and nothing is sent until
    // the button below is pressed. In single-select mode, tapping a choice sends it at once.
    if (multiple) for (choice in choices) Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(choice in selected.value, {
            selected.value =
                if (it) selected.value + choice else selected.value - choice
        }); Text(choice, style = MaterialTheme.typography.bodyMedium)
    } else for (choice in choices)
        TextButton(
            onClick = { onAnswer(choice, questionId) },
            modifier = Modifier.fillMaxWidth()
        ) { Text(choice, modifier = Modifier.fillMaxWidth()) }
    OutlinedTextField(
        freeform.value,
        { freeform.value = it },
        Modifier.fillMaxWidth(),
        label = { Text(if (choices.isEmpty()) "Your answer" else "Write your own answer") },
        maxLines = 4,
        minLines = 1
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // With a non-empty selection in multi-select mode, the answer is a JSON array string; for
        // example, selection ["a","b"] plus typed "c" sends ["a","b","c"]. Otherwise the free text
        // is sent as is. Single-select never fills the selection, so there the button is enabled
        // only by non-blank text.
        Button(
            onClick = {
                val answer = if (multiple && selected.value.isNotEmpty())
                    JSONArray(
                        selected.value +
                                (if (freeform.value.isBlank()) emptyList() else listOf(
                                    freeform.value
                                ))
                    ).toString() else freeform.value
                onAnswer(answer, questionId)
            }, enabled = freeform.value.isNotBlank() || selected.value.isNotEmpty()
        ) {
            Text(if (multiple && selected.value.isNotEmpty()) "Send selection" else "Send answer")
        }
    }
}

@Composable
private fun SecretRequest(
    requestId: String, method: String,
    params: JSONObject, onSecret: (String) -> Unit
) {
    // The secret is held only in remembered Compose state.
    val secret = remember(requestId) { mutableStateOf("") }
    Text(
        if (method == "sudo") "Administrator password needed" else "Secret needed",
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary
    )
    Text(
        Wire.text(params, "prompt").ifBlank {
            if (method == "sudo") "The agent needs the host's administrator password to continue."
            else "The agent needs a secret to continue."
        }, style = MaterialTheme.typography.bodyMedium
    )
    // The environment variable name is shown only when the host supplies one.
    val envVar = Wire.text(params, "env_var")
    if (envVar.isNotBlank()) Text(
        envVar,
        style = MaterialTheme.typography.labelMedium,
        fontFamily = FontFamily.Monospace
    )
    // The field masks the characters and asks the keyboard for password input.
    OutlinedTextField(
        secret.value, { secret.value = it }, Modifier.fillMaxWidth(),
        label = { Text(if (method == "sudo") "Password" else "Secret") },
        singleLine = true, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
    )
    Text(
        if (method == "sudo") "Skip to let the command fail instead." else "Skip to continue without it.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // Skip clears the field and reports an empty string, which the hint text above presents as
        // declining.
        TextButton(onClick = { secret.value = ""; onSecret("") }) { Text("Skip") }
        // The value is copied before the field is cleared, so the callback still gets the typed
        // text. The check is isNotEmpty rather than isNotBlank, so a whitespace-only secret can be
        // sent.
        Button(onClick = { val value = secret.value; secret.value = ""; onSecret(value) }, enabled = secret.value.isNotEmpty()) { Text("Send secret") }
    }
}

/**
 * Keeps only non-blank String elements and returns an empty list for null. For example, ["a", 1,
 * "", "b"] yields ["a","b"].
 */
private fun strings(array: JSONArray?): List<String> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull {
        (array.opt(
            it
        ) as? String)?.takeIf(String::isNotBlank)
    }
