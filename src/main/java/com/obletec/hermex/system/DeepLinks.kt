/*
 * Parses an incoming URI into a SessionLink when its scheme is accepted, returning null for
 * anything it can't use.
 */
package com.obletec.hermex.system

import android.net.Uri

object DeepLinks {
    const val SCHEME = "sommohermes"

    fun accepts(uri: Uri?): Boolean = uri?.scheme == SCHEME || uri?.scheme == "hermex"

    fun session(uri: Uri?): SessionLink? {
        if (uri == null || !accepts(uri)) return null
        // Only the session or chat host carries an id, taken from the first path segment; a blank
        // segment gives null.
        val sessionId = when (uri.host) {
            "session", "chat" -> uri.pathSegments.firstOrNull()
            else -> null
        }?.takeIf(String::isNotBlank) ?: return null
        return SessionLink(
            sessionId = sessionId,
            serverId = uri.getQueryParameter("server")?.takeIf(String::isNotBlank),
            profile = uri.getQueryParameter("profile")?.takeIf(String::isNotBlank) ?: "default",
            voice = uri.getQueryParameter("voice") == "true"
        )
    }
}
