/*
 * Turns a flat list of chat messages into transcript items and renders the agent side of a
 * conversation. groupChatTranscript folds agent messages into AgentTurn entries, and AgentTurnView
 * draws one such turn. When activity details are off, a turn shows a compact ActivitySummary. When
 * they are on, it shows one collapsible ActivityDisclosure per thinking block, tool call and tool
 * output, with RawActivityText for the raw content. Assistant text is always rendered as markdown,
 * with a button for each MEDIA: reference and, when there is a reply, a response-actions row.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AttachFile
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.obletec.hermex.data.ChatMessage
import com.obletec.hermex.data.ContentReportSender
import com.obletec.hermex.data.DeveloperReports
import com.obletec.hermex.data.ToolCall
import com.obletec.hermex.data.agentReplyForReport

/** Folds each run of agent-internal messages (assistant and tool messages) into one agent turn,
 * leaving all other messages standalone. The turn is keyed by its first message id. */
fun groupChatTranscript(messages: List<ChatMessage>): List<ChatTranscriptItem> {
    // The output list, in the same order as the input messages.
    val items = mutableListOf<ChatTranscriptItem>()
    // flush passes AgentTurn a copy made with toList and then starts a new list, so a finished
    // turn never picks up later messages.
    var turn = mutableListOf<ChatMessage>()
    fun flush() {
        // An empty buffer adds nothing, so back-to-back non-agent messages never create empty
        // turns.
        if (turn.isNotEmpty()) {
            items += AgentTurn(turn.first().id, turn.toList())
            turn = mutableListOf()
        }
    }
    // Example: roles user, assistant, tool, user, assistant give MessageItem, AgentTurn of two
    // messages keyed by the assistant's id, MessageItem, then AgentTurn of one message.
    messages.forEach { message ->
        if (message.role == "assistant" || message.role == "tool") {
            turn += message
        } else {
            flush()
            items += MessageItem(message)
        }
    }
    // Emits a run of agent messages that is still open when the list ends.
    flush()
    return items
}

/** Raw technical output is shown verbatim but hidden behind a disclosure unless activity
 * details are enabled; otherwise only a short summary line is shown. */
@Composable
internal fun AgentTurnView(
    messages: List<ChatMessage>,
    showActivityDetails: Boolean,
    running: Boolean = false,
    reportSender: ContentReportSender = DeveloperReports,
    onMedia: (String) -> Unit = {},
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The summary row is composed only in compact mode, and it draws nothing when the turn has
        // neither thinking nor tool activity.
        if (!showActivityDetails) ActivitySummary(messages, running)
        messages.forEach { message ->
            key(message.id) {
                if (showActivityDetails) {
                    if (message.thinking.isNotBlank()) {
                        ActivityDisclosure("Thinking", "thinking") {
                            RawActivityText(message.thinking)
                        }
                    }
                    message.tools.forEachIndexed { index, call ->
                        key(call.id, index) {
                            // running is the turn-level flag, so a call shows Running only while
                            // the whole turn is still running.
                            ToolDisclosure(
                                call = call,
                                running = running,
                            )
                        }
                    }
                    if (message.role == "tool" && message.text.isNotBlank()) {
                        ActivityDisclosure("Tool call", "tool") { RawActivityText(message.text) }
                    }
                }
                // Assistant text is rendered whether or not details are enabled; only the raw
                // activity is hidden.
                if (message.role == "assistant" && message.text.isNotBlank()) {
                    MarkdownBody(message.text)
                    // The regex scan runs again only when this message's text changes.
                    val references = remember(message.text) { mediaReferences(message.text) }
                    // One button per reference. For example, MEDIA:/tmp/out/chart.png is labelled
                    // chart.png, while onMedia receives the full path /tmp/out/chart.png.
                    references.forEach { reference ->
                        OutlinedButton(
                            onClick = { onMedia(reference) },
                            shape = MaterialTheme.shapes.small,
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.AttachFile,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                reference.substringAfterLast('/'),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
            }
        }
        // Recomputed only when the messages list changes, and the actions row appears only when
        // the result is non-blank.
        val reply = remember(messages) { agentReplyForReport(messages) }
        if (reply.isNotBlank()) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                ResponseActions(reply, reportSender = reportSender)
            }
        }
    }
}
@Composable
private fun ActivitySummary(messages: List<ChatMessage>, turnRunning: Boolean) {
    // The summary is built from the whole turn, so any single message with thinking or tool
    // activity is enough to show the row.
    val hasThinking = messages.any { it.thinking.isNotBlank() }
    // Counts each tool call plus each tool message that has text. For example, two calls and one
    // tool message with output give 3. The count is only compared with zero.
    val toolCount = messages.sumOf {
        it.tools.size + if (it.role == "tool" && it.text.isNotBlank()) 1 else 0
    }
    if (!hasThinking && toolCount == 0) return
    val colors = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (hasThinking) {
            Text(
                "Thinking",
                style = MaterialTheme.typography.labelSmall,
                color = colors.onSurfaceVariant,
            )
        }
        if (hasThinking && toolCount > 0) {
            Text(
                "·",
                style = MaterialTheme.typography.labelSmall,
                color = colors.onSurfaceVariant,
            )
        }
        if (toolCount > 0) {
            Text(
                "Tool call",
                style = MaterialTheme.typography.labelSmall,
                color = colors.onSurfaceVariant,
            )
        }
        // Failed outranks Running. Running flags on individual calls are ignored once the turn
        // itself is no longer running.
        val hasError = messages.any { message -> message.tools.any { it.error } }
        val hasRunning = turnRunning &&
            messages.any { message -> message.tools.any { it.running } }
        if (hasError || hasRunning) {
            Text(
                text = if (hasError) "Failed" else "Running",
                style = MaterialTheme.typography.labelSmall,
                color = if (hasError) colors.error else colors.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun ToolDisclosure(call: ToolCall, running: Boolean) {
    ActivityDisclosure(
        label = "Tool call",
        kind = "tool",
        status = when {
            call.error -> "Failed"
            running && call.running -> "Running"
            else -> null
        },
    ) {
        // Blank fields are skipped, so a call with only a name shows a single line.
        if (call.name.isNotBlank()) RawActivityText(call.name)
        if (call.arguments.isNotBlank()) RawActivityText(call.arguments)
        if (call.output.isNotBlank()) RawActivityText(call.output)
    }
}

@Composable
private fun ActivityDisclosure(
    label: String,
    kind: String,
    status: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Each disclosure starts collapsed and keeps its own state, which is lost if it leaves the
    // composition.
    var expanded by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics(mergeDescendants = true) {
                    contentDescription = "${if (expanded) "Hide" else "Show"} $kind details"
                    stateDescription = if (expanded) "Expanded" else "Collapsed"
                }
                .clickable(role = Role.Button) { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Icon(
                if (expanded) Icons.Rounded.ExpandMore else Icons.Rounded.ChevronRight,
                contentDescription = null,
                tint = colors.onSurfaceVariant,
                modifier = Modifier.size(16.dp),
            )
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = colors.onSurfaceVariant,
            )
            if (status != null) {
                Text(
                    status,
                    modifier = Modifier.padding(start = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = if (status == "Failed") colors.error else colors.onSurfaceVariant,
                )
            }
        }
        // The content lambda is composed only while expanded, so collapsed disclosures do not
        // compose their raw text.
        if (expanded) {
            Column(
                Modifier.padding(start = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) { content() }
        }
    }
}

@Composable
private fun RawActivityText(value: String) {
    // Lets the user select and copy raw output. The horizontal scroll lets long lines scroll
    // sideways instead of wrapping.
    SelectionContainer {
        Text(
            value,
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/** The files an agent reply attaches as `MEDIA:<path>`, each once, in order. */
internal fun mediaReferences(text: String): List<String> =
    Regex("MEDIA:(\\S+)").findAll(text).map { it.groupValues[1] }.distinct().toList()
