/*
 * Lets a user report an agent response. ResponseActions opens a one-item menu whose item shows
 * ReportResponseDialog. The dialog takes an editable excerpt and a reason and hands both to a
 * ContentReportSender, DeveloperReports unless the caller passes another. The dialog moves from
 * editing to sending to sent, and a caught failure returns it to editing with the message shown.
 * ResponseActions alone decides whether the dialog exists, through reporting, and each close path
 * in the dialog calls the onDismiss that clears it.
 */
@file:Suppress("ktlint:standard:filename", "ktlint:standard:function-naming")

package com.obletec.hermex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.ContentReport
import com.obletec.hermex.data.ContentReportException
import com.obletec.hermex.data.ContentReportSender
import com.obletec.hermex.data.DeveloperReports
import com.obletec.hermex.data.ReportReason
import com.obletec.hermex.data.reportExcerpt
import kotlinx.coroutines.launch

/** A menu beside an agent response whose one action reports the response. */
@Composable
internal fun ResponseActions(text: String, reportSender: ContentReportSender = DeveloperReports) {
    // menuOpen and reporting are separate, so picking the item closes the menu and opens the
    // dialog in one tap.
    var menuOpen by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { menuOpen = true }) {
            /**
             * This icon is described for accessibility. Its tint is read from the theme in scope
             * when composed.
             */
            Icon(
                imageVector = Icons.Rounded.MoreHoriz,
                contentDescription = "Response actions",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(
                text = { Text(text = "Report response") },
                /**
                 * A null contentDescription makes screen readers skip this icon, so its meaning
                 * must come from the surrounding text.
                 */
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Rounded.Flag,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                },
                onClick = { menuOpen = false; reporting = true },
            )
        }
    }
    // The dialog leaves composition when reporting is false, so its remembered excerpt, reason and
    // error start over on the next report.
    if (reporting) ReportResponseDialog(text, reportSender) { reporting = false }
}

/**
 * Sends an excerpt of [text] (editable, prefilled with as much as a report holds) with the chosen
 * reason to [reportSender], and shows the sender's error or a confirmation.
 */
@Composable
private fun ReportResponseDialog(text: String, reportSender: ContentReportSender, onDismiss: () -> Unit) {
    // Remembered per text, so a different response resets the excerpt to a fresh prefill.
    var excerpt by remember(text) { mutableStateOf(reportExcerpt(text)) }
    // No reason is chosen at first, which keeps Send disabled until one is picked.
    var reason by remember { mutableStateOf<ReportReason?>(null) }
    var sending by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Closing is blocked while sending, so the dialog stays composed and this scope keeps the
    // submission running until it ends.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        title = { Text(text = "Report response") },
        text = {
            if (sent) {
                Text("Thank you. The report was sent for review.")
            } else {
                // The column scrolls because the field and the list of reasons can outgrow the
                // dialog.
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each edit clears the last error, which may not apply to the new excerpt.
                    OutlinedTextField(
                        excerpt,
                        { excerpt = it; error = null },
                        Modifier.fillMaxWidth(),
                        label = { Text(text = "Response or excerpt") },
                        maxLines = 6,
                    )
                    // Each reason is a row that selects it whether the row or its radio button is
                    // tapped; only one reason is held at a time.
                    ReportReason.entries.forEach { option ->
                        Row(
                            Modifier.fillMaxWidth().selectable(option == reason, onClick = { reason = option }),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(option == reason, onClick = { reason = option })
                            Text(option.label)
                        }
                    }
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
            }
        },
        confirmButton = {
            if (sent) {
                // Once sent, Done closes the dialog and Cancel no longer shows.
                TextButton(onClick = onDismiss) { Text(text = "Done") }
            } else {
                // The button is enabled only with a reason, a non-blank excerpt and no send in
                // flight; the early return on a null reason is a second guard.
                TextButton(
                    onClick = {
                        val chosen = reason ?: return@TextButton
                        sending = true
                        error = null
                        scope.launch {
                            // Only ContentReportException and IllegalArgumentException become an
                            // inline message, and a null message leaves no text. The finally block
                            // clears sending in every case, so the buttons come back.
                            try {
                                reportSender.submit(ContentReport(excerpt, chosen))
                                // sent is set only after submit returns, so the thank-you text
                                // replaces the form only on success.
                                sent = true
                            } catch (failure: ContentReportException) {
                                error = failure.message
                            } catch (failure: IllegalArgumentException) {
                                error = failure.message
                            } finally {
                                sending = false
                            }
                        }
                    },
                    enabled = reason != null && excerpt.isNotBlank() && !sending,
                ) { Text(if (sending) "Sending…" else "Send report") }
            }
        },
        dismissButton = {
            if (!sent) TextButton(onClick = onDismiss, enabled = !sending) { Text(text = "Cancel") }
        },
    )
}
