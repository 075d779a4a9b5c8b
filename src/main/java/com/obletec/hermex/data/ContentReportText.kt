/*
 * Report limits, fixed messages, and helpers that build report text.
 */
package com.obletec.hermex.data

const val MAX_REPORT_TEXT = 32000

const val UNCONFIRMED_REPORT_DELIVERY =
    "Could not confirm delivery. This report may already have arrived. You can retry."

/**
 * Joins non-blank assistant texts in order, separated by blank lines, and returns an empty string
 * if there are none.
 */
internal fun agentReplyForReport(messages: List<ChatMessage>): String = messages
    .asSequence()
    .filter { it.role == "assistant" && it.text.isNotBlank() }
    .map { it.text }
    .joinToString("\n\n")

internal fun reportExcerpt(text: String): String {
    var end = minOf(text.length, MAX_REPORT_TEXT)
    // Keeps a surrogate pair whole: with 32001 chars and a high surrogate at index 31999, the
    // result is 31999 chars long.
    if (end in 1..<text.length && text[end - 1].isHighSurrogate()) end--
    return text.substring(0, end)
}
