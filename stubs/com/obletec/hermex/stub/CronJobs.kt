// Stand-in for the agent server's scheduled Tasks (cron jobs): jobs kept in memory per host, with
// create, update, pause, resume, delete and "run now"; a run sends the job's prompt to the agent
// stand-in, unattended (it declines approvals and questions), and keeps its output. A direct host
// serves them under /api/cron/jobs, the legacy web UI under /api/crons. Schedules are stored and
// shown, not fired: only "run now" starts a run.
package com.obletec.hermex.stub

import io.javalin.Javalin
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class CronJobs(private val state: StubState) {
    /** One job: its fields as the app reads them, and its runs, newest first. */
    class Job(val id: String, val row: JSONObject) {
        val runs = ArrayDeque<JSONObject>()
    }

    private val jobs = ConcurrentHashMap<String, Job>()

    fun register(app: Javalin, legacy: Boolean) = if (legacy) legacy(app) else direct(app)

    private fun direct(app: Javalin) {
        app.get("/api/cron/jobs") { ctx -> ctx.reply(JSONObject().put("jobs", rows())) }
        app.post("/api/cron/jobs") { ctx -> ctx.reply(JSONObject().put("ok", true).put("job", create(ctx.bodyJson(), ctx.queryParam("profile") ?: "default"))) }
        app.put("/api/cron/jobs/{id}") { ctx ->
            ctx.reply(JSONObject().put("ok", true).put("job", update(job(ctx.pathParam("id")), ctx.bodyJson().optJSONObject("updates") ?: JSONObject())))
        }
        app.delete("/api/cron/jobs/{id}") { ctx -> ctx.reply(act("delete", ctx.pathParam("id"))) }
        app.post("/api/cron/jobs/{id}/{action}") { ctx -> ctx.reply(act(ctx.pathParam("action"), ctx.pathParam("id"))) }
        app.get("/api/cron/jobs/{id}/runs") { ctx ->
            val job = job(ctx.pathParam("id"))
            val runs = synchronized(job) { job.runs.take(ctx.queryParam("limit")?.toIntOrNull() ?: 100) }
            ctx.reply(JSONObject().put("runs", JSONArray(runs.map { run ->
                // The output comes inline, as a saved cron output.
                JSONObject(run, arrayOf("id", "job_id", "status", "is_active", "started_at", "finished_at")).put("source", "cron_output")
                    .put("preview", run.optString("output"))
            })))
        }
    }

    private fun legacy(app: Javalin) {
        app.get("/api/crons") { ctx -> ctx.reply(JSONObject().put("jobs", rows())) }
        app.post("/api/crons/create") { ctx -> ctx.reply(JSONObject().put("ok", true).put("job", create(ctx.bodyJson(), state.activeProfile))) }
        app.post("/api/crons/update") { ctx -> ctx.bodyJson().let { ctx.reply(JSONObject().put("ok", true).put("job", update(job(it.optString("job_id")), it))) } }
        app.post("/api/crons/{action}") { ctx -> ctx.reply(act(ctx.pathParam("action"), ctx.bodyJson().optString("job_id"))) }
        app.get("/api/crons/history") { ctx ->
            val job = job(ctx.queryParam("job_id").orEmpty())
            val offset = ctx.queryParam("offset")?.toIntOrNull() ?: 0
            val runs = synchronized(job) { job.runs.drop(offset).take(ctx.queryParam("limit")?.toIntOrNull() ?: 100) }
            ctx.reply(JSONObject().put("runs", JSONArray(runs.map { JSONObject(it, arrayOf("filename", "status", "is_active", "started_at", "finished_at")) })))
        }
        app.get("/api/crons/run") { ctx ->
            val job = job(ctx.queryParam("job_id").orEmpty())
            val run = synchronized(job) { job.runs.firstOrNull { it.optString("filename") == ctx.queryParam("filename") } }
                ?: throw Refusal(404, "No such run of this job.")
            ctx.reply(JSONObject().put("filename", run.optString("filename")).put("content", run.optString("output")))
        }
    }

    private fun rows() = JSONArray(jobs.values.sortedBy { it.row.optDouble("created_at") }.map { job -> synchronized(job) { JSONObject(job.row.toString()) } })

    private fun job(id: String): Job = jobs[id] ?: throw Refusal(404, "No job $id on this host.")

    private fun create(body: JSONObject, profile: String): JSONObject {
        if (profile !in state.profiles) throw Refusal(404, "No profile $profile on this host.")
        val id = state.nextId("job")
        val job = Job(id, JSONObject().put("id", id).put("profile", profile).put("enabled", true).put("state", "scheduled")
            .put("deliver", "local").put("skills", JSONArray()).put("created_at", now()))
        update(job, body)
        jobs[id] = job
        return job.row
    }

    /** Applies the fields the editor sends; a prompt and a schedule are required. */
    private fun update(job: Job, fields: JSONObject): JSONObject = synchronized(job) {
        for (key in listOf("name", "prompt", "schedule", "deliver", "model", "provider", "skills")) {
            if (fields.has(key)) job.row.put(key, fields.get(key))
        }
        if (job.row.optString("prompt").isBlank() || job.row.optString("schedule").isBlank()) {
            throw Refusal(400, "A job needs a prompt and a schedule.")
        }
        job.row.put("schedule_display", job.row.optString("schedule"))
    }

    private fun act(action: String, id: String): JSONObject {
        val job = job(id)
        synchronized(job) {
            when (action) {
                "pause" -> job.row.put("enabled", false).put("state", "paused")
                "resume" -> job.row.put("enabled", true).put("state", "scheduled")
                "delete" -> jobs.remove(id)
                "run", "trigger" -> run(job)
                else -> throw Refusal(404, "No job action $action.")
            }
        }
        return JSONObject().put("ok", true)
    }

    /** Sends the job's prompt to the agent stand-in in a session of its own and keeps the reply as the run's output. */
    private fun run(job: Job) {
        if (job.row.optJSONObject("latest_execution")?.optString("status") == "running") throw Refusal(409, "This job is already running.")
        val id = state.nextId("run")
        val run = JSONObject().put("id", id).put("job_id", job.id).put("filename", "$id.md").put("status", "running")
            .put("is_active", true).put("started_at", now())
        job.runs.addFirst(run)
        // Running it now also resumes a paused job.
        job.row.put("enabled", true).put("state", "scheduled").put("last_run_at", now()).put("latest_execution", JSONObject().put("status", "running"))
        val chat = Chat(state.token(), job.row.optString("profile"), state.workspace.path, null, job.row.optString("name"))
        state.startTurn(chat, job.row.optString("prompt"), unattended { reply, error ->
            synchronized(job) {
                run.put("status", if (reply != null) "ok" else "error").put("is_active", false).put("finished_at", now())
                    .put("output", reply.orEmpty())
                job.row.put("last_status", run.getString("status")).put("last_error", error)
                    .put("latest_execution", JSONObject().put("status", run.getString("status")))
            }
        })
    }
}

/** Where a turn that nobody watches reports: [done] gets the reply, or null and the error. Approvals are denied and questions go unanswered. */
internal fun unattended(done: (reply: String?, error: String) -> Unit) = object : Output {
    override fun emit(type: String, payload: JSONObject) {
        if (type == "message.complete") done(payload.optString("text"), "")
        if (type == "error") done(null, payload.optString("message"))
    }

    override fun asked(ask: Ask) {
        ask.answer.complete(JSONObject().put("choice", "deny"))
    }

    override fun settled(ask: Ask) = Unit
}
