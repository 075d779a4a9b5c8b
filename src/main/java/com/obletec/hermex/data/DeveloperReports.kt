/*
 * A single shared report sender that delegates to one ContentReportClient.
 */
package com.obletec.hermex.data

object DeveloperReports : ContentReportSender by ContentReportClient()
