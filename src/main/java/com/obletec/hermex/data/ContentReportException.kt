package com.obletec.hermex.data

/**
 * Failure with a fixed, user-facing message. Status 0 means a local I/O failure after which the
 * report may already have been received.
 */
class ContentReportException(
    val statusCode: Int,
    message: String
) : Exception(message)
