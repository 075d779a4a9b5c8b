// Stand-in for the report service that ContentReportClient posts a user's report of an agent
// response to; the real service can't be had here. It listens on loopback, keeps each accepted
// report, and answers 201, or 400 for a report without text or a known reason and 413 for one too
// long. Point the app at it with the system property hermex.reportEndpoint set to its url.
package com.obletec.hermex.stub

import com.obletec.hermex.data.MAX_REPORT_TEXT
import com.obletec.hermex.data.ReportReason
import io.javalin.Javalin
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class ContentReportStub private constructor(private val app: Javalin) {
    /** The reports received, as sent. */
    val reports: MutableList<JSONObject> = CopyOnWriteArrayList()
    val url: String get() = "http://127.0.0.1:${app.port()}/app-reports"

    fun stop() {
        app.stop()
    }

    companion object {
        /** Starts the stand-in on a free loopback port. */
        fun start(): ContentReportStub {
            val app = Javalin.create { it.showJavalinBanner = false; it.startupWatcherEnabled = false }
            val stub = ContentReportStub(app)
            app.post("/app-reports") { ctx ->
                val report = runCatching { JSONObject(ctx.body()) }.getOrNull()
                val text = report?.optString("text").orEmpty()
                val reason = report?.optString("reason")
                val status = when {
                    text.isBlank() || ReportReason.entries.none { it.code == reason } -> 400
                    text.length > MAX_REPORT_TEXT -> 413
                    else -> 201
                }
                if (status == 201) stub.reports += report!!
                ctx.status(status).contentType("application/json")
                    .result(JSONObject().put("accepted", status == 201).toString())
            }
            app.start("127.0.0.1", 0)
            return stub
        }
    }
}
