package com.obletec.hermex.data

import java.io.Closeable
import org.json.JSONArray
import org.json.JSONObject

/**
 * Facade over the Hermes servers. [isLegacy] selects
 * the wire; everything the UI calls is version-agnostic.
 */

class HermesClient(private val server: Server, private val secret: String) : Closeable {
    private val endpoint = HermesEndpoint(server, secret)
    private val city = endpoint.city
    private val bases = endpoint.bases
    // HTTP (and its CookieJar) lives in HermesEndpoint; the WebSocket does not,
    // so the session cookie is threaded through to it explicitly.
    private val http = endpoint.http
    private val session = endpoint.session

    private val seat = endpoint.seat

    /**
     * Built only on the legacy wire and created on first use. On the newer wire this stays null.
     */
    private val gates: GatewayGates? by lazy { if (endpoint.legacy) GatewayGates(session) else null }

    val isLegacy: Boolean get() = endpoint.legacy

    override fun close() {
        endpoint.close()
        seat.close()
        gates?.close()
    }

    private val work = Work()

    private var sequence = 0

    private val user: String get() = server.username
    private val pass: String get() = secret

    /** Log in and settle the wire version. */
    suspend fun signIn(probeDeadline: Int? = null): HermesServerVersion =
        work.signIn {
            // Only an UNREACHABLE result skips the start-page probe. Any other settled version
            // must also answer startPath.
            val settled = endpoint.connect(probeDeadline).version
            if (settled != HermesServerVersion.UNREACHABLE) {
                runCatching { city.request("GET", endpoint.startPath) }
                    .onFailure { error ->
                        val otherVersion = endpoint.legacy
                        // A probe failure is swallowed only when "settled is V0_50" agrees with
                        // endpoint.legacy. Otherwise the error propagates and sign-in fails.
                        val otherVersionResolved = (settled == HermesServerVersion.V0_50) == otherVersion
                        if (!otherVersionResolved) throw error
                    }
            }
            settled
        }

    // --- Reads ---

    suspend fun sessions(profile: String, forName: String): List<Session> {
        signIn()
        if (isLegacy) return legacySessions(profile, forName)
        val data = request("GET", "/api/sessions", mapOf("profile" to profile)) as? JSONObject
        return data?.optJSONArray("sessions")?.let { Wire.objects(it) }.orEmpty().mapNotNull { Wire.session(it, profile) }
    }

    suspend fun jobs(profile: String): List<CronJob> {
        signIn()
        val data = request("GET", if (isLegacy) "/api/crons" else "/api/cron/jobs", mapOf("profile" to profile))
        // Accepts either a bare array or an object holding "jobs". Anything else yields an empty
        // list.
        val list = (data as? JSONArray) ?: (data as? JSONObject)?.optJSONArray("jobs") ?: JSONArray()
        return Wire.objects(list).mapNotNull { Wire.job(it) }
    }

    suspend fun runs(profile: String, job: CronJob): List<CronRun> {
        signIn()
        val path = if (isLegacy) {
            "/api/cron/runs"
        } else {
            "/api/cron/jobs/${Companion.segment(job.id)}/runs"
        }
        val params = if (isLegacy) {
            mapOf("job_id" to job.id, "limit" to "80")
        } else {
            // The job's own profile is used, with the caller's profile as the fallback when it is
            // blank.
            mapOf("profile" to (job.profile.ifBlank { profile }), "limit" to "80")
        }
        val data = request("GET", path, params)
        val list = (data as? JSONObject)?.optJSONArray("runs") ?: (data as? JSONArray) ?: JSONArray()
        val runs = Wire.objects(list).mapNotNull { Wire.run(it) }
        // Only runs whose jobId matches this job are kept on the legacy wire.
        return if (isLegacy) runs.filter { it.jobId == job.id } else runs
    }

    suspend fun messages(session: Session, offset: Int): List<ChatMessage> =
        transcriptPage(session, offset).messages

    suspend fun transcriptPage(session: Session, offset: Int = 0): TranscriptPage {
        // Negative offsets throw IllegalArgumentException.
        require(offset >= 0)
        signIn()
        val raw: JSONObject?
        if (!isLegacy) {
            val data = request(
                "GET",
                "/api/sessions/${Companion.segment(session.id)}/messages",
                mapOf(
                    "profile" to session.profile,
                    "order" to "latest",
                    "limit" to TRANSCRIPT_PAGE_SIZE.toString(),
                    "offset" to offset.toString(),
                    "include_compacted" to "true",
                ),
            )
            raw = data as? JSONObject
        } else {
            val parameters = mutableMapOf(
                "session_id" to session.id,
                "messages" to "1",
                "msg_limit" to TRANSCRIPT_PAGE_SIZE.toString(),
            )
            // Legacy paging goes through msg_before with the caller's offset. Only the first page
            // (offset 0) asks for expand_renderable.
            if (offset > 0) parameters["msg_before"] = offset.toString() else parameters["expand_renderable"] = "1"
            val data = request("GET", "/api/session", parameters) as? JSONObject
            raw = data?.optJSONObject("session") ?: data
        }
        val messages = raw?.optJSONArray("messages") ?: throw HermesException(0, "The server returned an unreadable transcript.")
        if (isLegacy) {
            val offsetKeys = listOf("_messages_offset", "messages_offset", "_messagesOffset", "messagesOffset")
            val truncatedKeys = listOf("_messages_truncated", "messages_truncated", "_messagesTruncated", "messagesTruncated")
            val hasTruncation = truncatedKeys.any { Wire.bool(raw, it) }
            // The first offset key that is present and non-null gives the index of the first
            // returned message. It takes priority over inferring that index from truncation.
            val compactedKey = offsetKeys.firstOrNull { raw.has(it) && !raw.isNull(it) }
            val first = when {
                compactedKey != null -> raw.optInt(compactedKey, 0).coerceAtLeast(0)
                // Truncated without an offset key: first = total minus page length. With offset 0,
                // message_count 250 and 100 messages, first = 150. A later page uses offset as the
                // total. The result is clamped at 0.
                hasTruncation -> ((if (offset > 0) offset else raw.optInt("message_count", messages.length())) -
                    messages.length()).coerceAtLeast(0)
                else -> 0
            }
            // On the legacy wire, more history exists whenever messages before index first remain.
            return TranscriptPage(
                Wire.objects(messages).mapIndexedNotNull { index, object_ ->
                    Wire.message(object_, first + index)
                },
                first > 0,
                first,
                messages.length(),
            )
        }
        // The server's pagination.returned wins when it is non-negative. Otherwise the array
        // length is used.
        val returned = raw.optJSONObject("pagination")?.optInt("returned", -1)?.takeIf { it >= 0 } ?: messages.length()
        // A full page of 100 means more may follow. With offset 100 and 100 returned, the next
        // offset is 200.
        return TranscriptPage(
            Wire.objects(messages).mapIndexedNotNull { index, message -> Wire.message(message, offset + index) },
            returned >= TRANSCRIPT_PAGE_SIZE,
            offset + returned,
            returned,
        )
    }

    companion object {
        private const val TRANSCRIPT_PAGE_SIZE = 100
    }

    /** Reloads a chat's details, keeping the local preview when the host sends none, and the local running state. */
    suspend fun sessionDetails(session: Session): Session {
        // Legacy hosts are not queried, so the session comes back unchanged.
        if (isLegacy) return session
        val data = request(
            "GET",
            "/api/sessions/${Companion.segment(session.id)}",
            mapOf("profile" to session.profile),
        )
            as? JSONObject ?: throw HermesException(0, "The host returned unreadable chat details.")
        return (Wire.session(data, session.profile)
            ?: throw HermesException(0, "The host did not identify this chat.")).also {
            // Throws IllegalArgumentException if the host answers for a different chat or profile.
            require(it.profile == session.profile && it.id == session.id) {
                "The chat changed. Refresh before editing it."
            }
        }.let { updated ->
            updated.copy(
                preview = updated.preview.ifBlank { session.preview },
                running = session.running,
            )
        }
    }

    // --- Chat sessions ---

    suspend fun createSession(profile: String = "default", cwd: String? = null, projectId: String? = null): Session {
        signIn()
        if (!isLegacy) {
            val params = JSONObject().put("profile", profile).put("source", "gui")
            if (!cwd.isNullOrBlank()) params.put("cwd", cwd)
            val info = call("session.create", params)
            val infoValue = info.optJSONObject("info") ?: JSONObject()
            // The id is tried in order: top-level stored_session_id or session_key, then
            // info.stored_session_id, then session_id. If all are blank, an exception is thrown.
            val storedId = Wire.text(info, "stored_session_id", "session_key").ifBlank { Wire.text(infoValue, "stored_session_id") }
            return Session(
                storedId.ifBlank { Wire.text(info, "session_id") }.takeIf { it.isNotBlank() }
                    ?: throw HermesException(0, "The host did not identify its new session."),
                profile,
                Wire.text(infoValue, "title"),
                cwd = Wire.text(infoValue, "cwd"),
                model = Wire.text(infoValue, "model"),
            )
        }
        val payload = JSONObject().put("profile", profile)
        if (!cwd.isNullOrBlank()) payload.put("workspace", cwd)
        if (!projectId.isNullOrBlank()) payload.put("project_id", projectId)
        val data = request("POST", "/api/session/new", body = payload) as? JSONObject
        return data?.optJSONObject("session")?.let { Wire.session(it, profile) }
            ?: throw HermesException(0, "The host did not create the session.")
    }

}
