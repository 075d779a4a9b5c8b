/*
 * Creates a bot as a host Profile in three resumable stages: the profile, its look, then a hidden
 * "Bot Chat" session. The profileDone and lookDone flags let a retry skip stages that already
 * finished. The busy and error states are shared with the caller, and onCreated runs only after
 * every stage succeeds.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient

internal suspend fun createBotFlow(
    client: HermesClient,
    name: String,
    onCreated: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    profileDone: MutableState<Boolean>,
    began: MutableState<Boolean>,
    description: MutableState<String>,
    soul: MutableState<String>,
    share: MutableState<Boolean>,
    lookDone: MutableState<Boolean>,
    title: MutableState<String>,
) {
    busy.value = true; error.value = null
    try {
        if (!profileDone.value) {
        val existing = rows(client.call("profiles.list", body("include_sessions" to false)), "profiles")
        val exists = existing.any { text(it, "name") == name }
        // A matching name is rejected only before this flow has begun. Once began is set, a match
        // counts as this flow's own Profile, so a retry goes on.
        if (exists && !began.value) throw IllegalStateException("This Profile name already exists. Choose another name.")
        if (!exists) {
            began.value = true
            val profileBody = body("name" to name)
            if (description.value.isNotBlank()) profileBody.put("description", description.value.trim())
            if (soul.value.isNotBlank()) profileBody.put("soul", soul.value)
            // The key depends on share: true sends share_auth=true, and false sends
            // mirror_credentials=false.
            profileBody.put(if (share.value) "share_auth" else "mirror_credentials", share.value)
                client.call("profiles.create", profileBody)
            }
            profileDone.value = true
        }
        if (!lookDone.value) {
            // The Profile is fetched again from the list so that configureBotLook gets the host's
            // own record.
            val profile = rows(client.call("profiles.list", body("include_sessions" to false)), "profiles")
                .firstOrNull { text(it, "name") == name }
                ?: throw IllegalStateException("The new bot has not appeared yet. Retry checks the same Profile.")
            configureBotLook(client, profile, body("title" to title.value.trim(), "color" to "#A8F0CA", "shape" to "circle", "custom" to true, "imageKind" to "shape"))
            lookDone.value = true
        }

        val sessions = rows(client.call("session.list", body("profile" to name, "title" to "Bot Chat", "include_hidden" to true)), "sessions")
        // A session is created only when the list comes back empty, so a retry does not add a
        // second Bot Chat.
        if (sessions.isEmpty()) {
            val created = client.call("session.create", body("profile" to name, "title" to "Bot Chat", "hidden" to true, "follow_profile_config" to true, "source" to "gui"))
            val sessionId = text(created, "session_id").takeIf { it.isNotBlank() } ?: throw IllegalStateException("The host did not confirm the Bot Chat.")
            client.call("session.title", body("session_id" to sessionId, "title" to "Bot Chat"))
        }
        onCreated()
    } catch (e: Exception) {
        // The retry note is added only after creation has started.
        error.value = if (began.value) "${failure(e)} Retry checks this same Profile and does not create a second bot." else failure(e)
    } finally { busy.value = false }
}
