package com.obletec.hermex.data

import org.json.JSONObject

/**
 * A user report of a non-blank excerpt of at most [MAX_REPORT_TEXT] characters and the chosen
 * reason. The excerpt is untrusted agent/app data.
 */
data class ContentReport(
    val text: String,
    val reason: ReportReason
) {
    init {
        // Checked at construction, so every ContentReport that exists already meets both limits.
        require(text.isNotBlank()) {
            "Enter the response or excerpt you want to report."
        }
        // Length counts UTF-16 chars; keep the message in step with MAX_REPORT_TEXT.
        require(text.length <= MAX_REPORT_TEXT) {
            "Use an excerpt of up to 32,000 characters."
        }
    }

    fun json(): JSONObject = JSONObject()
        .put("text", text)
        .put("reason", reason.code)
}
