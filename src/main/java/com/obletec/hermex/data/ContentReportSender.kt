package com.obletec.hermex.data

/**
 * Submits a report. Rejected responses fail with [ContentReportException], cancellation
 * propagates, and an I/O failure becomes a status-0 [ContentReportException].
 */
internal interface ContentReportSender {
    /**
     * From ContentReportClient, a normal return means the server answered 201.
     */
    suspend fun submit(report: ContentReport)
}
