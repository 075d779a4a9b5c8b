package com.obletec.hermex.data

import org.json.JSONObject

// This file shows part 10 of 13 of the HermesClient class. It holds the code that forks and duplicates sessions.
// Members used here but declared in other parts:
//   val isLegacy: Boolean
//   suspend fun signIn(integer: Int? = ...)
//   suspend fun request(method: String, path: String, map: Map<*, *>? = ..., body: Any? = ..., timeout: Long? = ...): Any?
//   suspend fun call(method: String, params: JSONObject): JSONObject
//   suspend fun uploadAttachment(name: String, bytes: ByteArray, mime: String, profile: String = currentSession?.profile ?: "default"): String
//   private fun requireRuntime(): String
class HermesClient {
    @Volatile private var currentSession: Session? = null
    private var sequence = 0

    /** Branches [session] on the host, optionally naming the branch and limiting how many messages it keeps. */
    suspend fun forkSession(session: Session, name: String?, count: Int?): Session {
        if (isLegacy) {
            val f = JSONObject().put("session_id", session.id)
            if (!name.isNullOrBlank()) f.put("title", name)
            if (count != null) f.put("keep_count", count)
            val r = request("POST", "/api/session/branch", body = f) as? JSONObject
            // Legacy hosts may wrap the branch under "session" or return it bare, so the whole
            // response is the fallback.
            val s = r?.optJSONObject("session") ?: r
            return s?.let { Wire.session(it, session.profile) }
                ?: throw HermesException(0, "The host did not identify the branch.")
        }
        // Reuse the open runtime when the session is already current; otherwise resume it first.
        val current = currentSession
        // The volatile session is read once, so the id check and the runtime choice use the same
        // snapshot.
        val runtime = if (current?.id == session.id) {
            requireRuntime()
        } else {
            val opened = call("session.resume", JSONObject()
                .put("session_id", session.id).put("profile", session.profile)
                .put("source", "gui").put("close_on_disconnect", false).put("omit_messages", true))
            Wire.text(opened, "session_id").also {
                if (it.isBlank()) throw HermesException(0, "The session could not be opened for branching.")
            }
        }
        val f = JSONObject().put("session_id", runtime)
        // Blank names are left out; new hosts take "name"/"count" where legacy hosts take
        // "title"/"keep_count".
        if (!name.isNullOrBlank()) f.put("name", name)
        if (count != null) f.put("count", count)
        val r = call("session.branch", f)
        val info = r.optJSONObject("info") ?: JSONObject()
        // The branch is identified by its stored key, not by the runtime id sent in the request;
        // the top-level fields win over those in "info".
        val key = Wire.text(r, "stored_session_id", "session_key").ifBlank { Wire.text(info, "stored_session_id") }
        if (key.isBlank()) throw HermesException(0, "The host did not identify the branch.")
        val title = Wire.text(r, "title")
        // A branch always starts unpinned, unarchived and idle, whatever the source's state; a
        // missing message count falls back to the source's count.
        return session.copy(
            id = key,
            title = title.ifBlank { name ?: session.title },
            messageCount = r.optInt("message_count", session.messageCount),
            pinned = false,
            archived = false,
            running = false,
        )
    }

    /** Copies the full saved session as an independent session; only legacy hosts support this. */
    suspend fun duplicateSession(session: Session): Session {
        signIn()
        if (!isLegacy) {
            throw HermesException(0, "Independent copies are unavailable on this Hermes host. Use Fork to create a branch.")
        }
        val f = JSONObject().put("session_id", session.id)
        val r = request("POST", "/api/session/duplicate", body = f) as? JSONObject
        return r?.optJSONObject("session")?.let { Wire.session(it, session.profile) }
            ?: throw HermesException(0, "The host did not identify the copied session.")
    }
}
