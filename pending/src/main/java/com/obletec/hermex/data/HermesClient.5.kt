package com.obletec.hermex.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class HermesClient {
    private var sequence = 0

    private val profileMutex = Mutex()
    /**
     * The lock keeps concurrent switches from interleaving; only legacy servers receive the switch
     * request.
     */
    suspend fun switchProfile(profile: String) { profileMutex.withLock { signIn(); if (isLegacy) request("POST", "/api/profile/switch", body = JSONObject().put("name", profile)) } }

    suspend fun sessions(profile: String = "default", archived: Boolean = false): List<Session> = sessionsPage(profile, archived).rows

    suspend fun sessionsPage(profile: String = "default", archived: Boolean = false, offset: Int = 0): SessionPage {
        require(offset >= 0)
        signIn()
        if (isLegacy) {
            val q = if (archived) mapOf("include_archived" to "1") else emptyMap()
            val root = request("GET", "/api/sessions", q) as? JSONObject ?: throw HermesException(0, "The server returned an unreadable session list.")
            val rows = root.optJSONArray("sessions") ?: throw HermesException(0, "The session list has no rows.")
            // The archived flag is filtered here too, since the legacy query with include_archived
            // also returns active sessions.
            val sessions = Wire.objects(rows).mapNotNull { Wire.session(it, profile) }.filter { it.archived == archived }
            // Legacy servers return every row at once, so this page never reports more to load.
            return SessionPage(sessions, sessions.size, false, rows.length(), rows.length())
        }
        val query = buildMap {
            put("profile", profile); put("order", "recent"); put("archived", if (archived) "only" else "exclude"); put("limit", "100"); put("offset", offset.toString())
            // Archived listings keep cron sessions, while the active listing excludes them and
            // sessions without messages.
            put("exclude_sources", if (archived) "kanban,oneshot,subagent,tool" else "cron,kanban,oneshot,subagent,tool")
            if (!archived)
                put("min_messages", "1")
        }
        val root = request("GET", "/api/sessions", query) as? JSONObject ?: throw HermesException(0, "The server returned an unreadable session list.")
        val rows = root.optJSONArray("sessions") ?: throw HermesException(0, "The session list has no rows.")
        // Keep only the first session of each lineage root.
        val sessions = Wire.objects(rows).mapNotNull { row -> Wire.session(row, profile)?.takeIf { it.archived == archived && !it.title.startsWith("Group: ") }?.let { Wire.text(row, "_lineage_root_id").ifBlank { it.id } to it } }.distinctBy { it.first }.map { it.second }
        // A negative or missing total becomes null, and a full 100-row page signals more; for
        // example, offset 200 with 100 rows gives next offset 300.
        val total = root.optInt("total", -1).takeIf { it >= 0 }; return SessionPage(sessions, total, rows.length() >= 100, offset + 100, rows.length())
    }

    suspend fun searchSessions(query: String, profile: String = "default"): List<Session> {
        // Blank queries return empty without signing in.
        if (query.isBlank()) return emptyList()
        signIn()
        val root = request("GET", "/api/sessions/search", if (isLegacy) mapOf("q" to query, "content" to "1", "depth" to "5") else mapOf("q" to query, "profile" to profile, "limit" to "50", "exclude_sources" to "cron,kanban,oneshot,subagent,tool")) as? JSONObject ?: throw HermesException(0, "The server returned unreadable search results.")
        return Wire.objects(root.optJSONArray(if (isLegacy) "sessions" else "results") ?: throw HermesException(0, "The server returned unreadable search results.")).mapNotNull { row ->
            // Search results use their own field names; map them onto the session row format.
            val normalized = if (isLegacy) row else JSONObject(row.toString()).apply {
                put("id", Wire.text(row, "session_id", "id"))
                // The snippet becomes the preview only when the row has a role, with the marker
                // strings stripped.
                Wire.text(row, "snippet").takeIf { Wire.text(row, "role").isNotBlank() && it.isNotBlank() }?.let { put("preview", it.replace(">>>", "").replace("<<<", "")) }
                if (!has("last_active")) put("last_active", opt("session_started") ?: 0)
            }
            Wire.session(normalized, profile)?.takeIf { !it.title.startsWith("Group: ") }
        }.distinctBy { it.profile to it.id }
    }

}
