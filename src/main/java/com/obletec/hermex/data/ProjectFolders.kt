/*
 * Fetches a profile's project folders, and the sessions inside one folder, from a Hermes host. It
 * uses a plain GET on legacy hosts and a named call otherwise. The reply goes through
 * decodeProjectFolders or decodeProjectFolderSessions, which skip placeholder rows, fill in blank
 * names and paths, remove duplicate ids and sort the result. projectFolderSessions returns null
 * instead of a list when the host is legacy or lacks the method, so callers can tell "unsupported"
 * apart from "empty".
 */
package com.obletec.hermex.data

import org.json.JSONArray
import org.json.JSONObject

suspend fun HermesClient.projectFolders(profile: String): List<ProjectFolder> {
    // The flag is read once so the request shape and the decoder's key choice always agree, even
    // if isLegacy changes mid-call.
    val useCompatibility = isLegacy
    val reply = if (useCompatibility) {
        request("GET", "/api/projects")
    } else {
        call("projects.tree", JSONObject().put("profile", profile))
    }
    return decodeProjectFolders(reply, useCompatibility)
}

suspend fun HermesClient.projectFolderSessions(profile: String, project: ProjectFolder): List<Session>? {
    if (isLegacy) return null
    val reply = try {
        call(
            method = "projects.project_sessions",
            params = JSONObject()
                .put("profile", profile)
                .put("project_id", project.id),
        )
    } catch (error: HermesException) {
        // Hosts without this method answer with JSON-RPC "method not found".
        if (error.statusCode == -32601) return null
        // Only the method-not-found code becomes null; every other failure reaches the caller.
        throw error
    }

    val returnedProject = reply.optJSONObject("project")
    // A reply with no project object passes this check; only a present object whose id differs
    // throws.
    if (returnedProject?.let { Wire.text(it, "id") != project.id } == true) {
        throw HermesException(
            statusCode = 0,
            message = "The host returned a different project. Refresh before opening a chat.",
        )
    }
    return decodeProjectFolderSessions(reply, profile)
}

internal fun decodeProjectFolders(
    reply: Any?,
    legacy: Boolean,
): List<ProjectFolder> {
    // Legacy hosts may answer with a bare array, and newer ones wrap it under "projects"; any
    // other shape gives null rows.
    val rows = when (reply) {
        is JSONArray -> reply
        is JSONObject -> reply.optJSONArray("projects")
        else -> null
    }
    return Wire.objects(rows)
        .mapNotNull { row ->
            val identifierKey = if (legacy) "project_id" else "id"
            val identifier = Wire.text(row, identifierKey)
            // Drops the "no project" bucket, whether it is marked by the sentinel id or by the
            // isNoProject flag.
            if (identifier.isBlank() || identifier == "__no_project__" ||
                Wire.bool(row, "isNoProject")
            ) return@mapNotNull null
            val conversationIds = projectSessionIds(row)
            ProjectFolder(
                id = identifier,
                name = Wire.text(row, if (legacy) "name" else "label").ifBlank {
                    identifier
                },
                path = if (legacy) "" else Wire.text(row, "path").ifBlank {
                    Wire.objects(row.optJSONArray("repos"))
                        .map { Wire.text(it, "path") }
                        .firstOrNull { it.isNotBlank() }.orEmpty()
                },
                automatic = !legacy && Wire.bool(row, "isAuto"),
                sessionIds = conversationIds,
                sessionCount = row.optInt(
                    "sessionCount",
                    conversationIds.size,
                ).coerceAtLeast(0),
            )
        }
        .distinctBy { it.id }
        .sortedWith(compareBy(ProjectFolder::automatic))
}

internal fun decodeProjectFolderSessions(
    reply: JSONObject,
    profile: String,
): List<Session> {
    val project = reply.optJSONObject("project") ?: return emptyList()
    // Null when the key is absent, which means no id filter; an empty array gives an empty set,
    // which filters out every session.
    val authoritativeIds = project.optJSONArray("sessionIds")
        ?.let { projectSessionIds(project) }
    return Wire.objects(project.optJSONArray("repos"))
        .flatMap { Wire.objects(it.optJSONArray("groups")).asSequence() }
        .flatMap { Wire.objects(it.optJSONArray("sessions")).asSequence() }
        .mapNotNull { Wire.session(it, profile) }
        .filter {
            // Sessions from another profile, archived ones and group placeholder titles are
            // excluded.
            it.profile == profile && !it.archived && !it.title.startsWith("Group: ") &&
                (authoritativeIds == null || it.id in authoritativeIds)
        }
        .distinctBy { it.id }
        .sortedByDescending { it.lastActive }
}

/**
 * Non-string and blank entries are skipped, and a missing array yields an empty set.
 */
private fun projectSessionIds(row: JSONObject): Set<String> =
    row.optJSONArray("sessionIds")
        ?.let { values -> List(values.length()) { values.opt(it) as? String } }
        ?.filterNotNull()
        ?.filter(String::isNotBlank)
        ?.toSet()
        .orEmpty()
