package com.obletec.hermex.data

import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

class HermesClient {
    private var active = false
    @Volatile internal var browserController: BrowserController? = null
    @Volatile private var currentRuntimeId: String? = null
    @Volatile private var currentSession: Session? = null

    suspend fun answerQuestion(requestId: String, answer: String?, questionId: String?): QuestionAnswerReceipt {
        if (isLegacy()) {
            request(
                "POST", "/api/clarify/respond",
                body = JSONObject()
                    .put("session_id", currentSession?.id)
                    .put("clarify_id", requestId)
                    .put("response", answer ?: ""),
            )
            // Legacy hosts return no status, so the answer is reported closed.
            return QuestionAnswerReceipt(true)
        }
        // A question id means the lock path is used; without one the request is answered directly
        // and always counts as closed. A null answer goes as JSON null here, but as "" on legacy
        // hosts.
        val response = if (questionId != null) {
            call(
                "clarify.lock",
                JSONObject()
                    .put("request_id", requestId)
                    .put("question_id", questionId)
                    .put("answer", answer ?: JSONObject.NULL),
            )
        } else {
            call(
                "request.answer",
                JSONObject()
                    .put("id", requestId)
                    .put("result", JSONObject().put("answer", answer ?: JSONObject.NULL)),
            )
        }
        val status = Wire.text(response, "status")
        // Only "ok" and "expired" count as confirmed. Any other status throws with code 0 so the
        // caller reconnects instead of assuming the answer landed.
        if (status !in setOf("ok", "expired")) {
            throw HermesException(
                0,
                "The host did not confirm this answer. Reconnect to check whether the question is still open.",
            )
        }
        // A locked answer only closes the question once no other questions remain open.
        val closed = status == "expired" || questionId == null ||
            response.optJSONArray("remaining")?.length() == 0
        return QuestionAnswerReceipt(closed)
    }

    suspend fun answerSecret(requestId: String, value: String) {
        call(
            "request.answer",
            JSONObject().put("id", requestId).put("result", JSONObject().put("value", value)),
        )
    }

    suspend fun updateSession(session: Session, field: String, value: Any) {
        require(field in setOf("title", "pinned", "archived", "unread"))
        if (isLegacy()) {
            // Legacy hosts have no action for "unread", even though the check above accepts it.
            val action = when (field) {
                "title" -> "rename"
                "pinned" -> "pin"
                "archived" -> "archive"
                else -> throw HermesException(0, "Read marks require a Hermes host.")
            }
            request(
                "POST", "/api/session/$action",
                body = JSONObject().put("session_id", session.id).put(field, value),
            )
            return
        }
        val body = JSONObject().put("profile", session.profile).put(field, value)
        try {
            val snapshot = request(
                "GET", "/api/sessions/${segment(session.id)}/mutation-snapshot",
                mapOf("profile" to session.profile),
            ) as? JSONObject
            // Each patch gets a fresh request id. A missing revision is sent as 0.
            if (snapshot != null) {
                body.put("request_id", UUID.randomUUID().toString())
                    .put("expected_revision", snapshot.optLong("runtime_revision", 0L))
            }
        } catch (e: HermesException) {
            // Hosts without the snapshot endpoint answer 404; the patch then goes without a revision.
            if (e.statusCode != 404) throw e
        }
        request("PATCH", "/api/sessions/${segment(session.id)}", body = body)
    }

    @Throws(JSONException::class)
    suspend fun updateSession(session: Session, changes: JSONObject) {
        require(
            changes.length() > 0 &&
                changes.keys().asSequence().all { it in setOf("title", "pinned", "archived", "unread") }
        )
        // Each key becomes its own request. If one fails, keys sent before it stay applied. On a
        // legacy host, "unread" throws midway.
        for (key in changes.keys()) {
            updateSession(session, key!!, changes.get(key))
        }
    }

    suspend fun deleteSession(session: Session) {
        if (isLegacy()) {
            request("POST", "/api/session/delete", body = JSONObject().put("session_id", session.id))
            return
        }
        // Only the open live session is closed first. Local state is cleared only after
        // session.close succeeds, so a failure leaves it attached.
        if (currentSession?.id == session.id && currentRuntimeId != null) {
            if (currentSession?.running == true) {
                throw HermesException(4023, "Stop this session before deleting it.")
            }
            browserController?.invalidate("Browser control stopped because the chat was closed.")
            call("session.close", JSONObject().put("session_id", requireRuntime()))
            currentRuntimeId = null
            currentSession = null
            active = false
        }
        call("session.delete", JSONObject().put("session_id", session.id).put("profile", session.profile))
    }
}
