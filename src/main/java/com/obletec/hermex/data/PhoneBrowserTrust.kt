/*
 * Derives a SHA-256 fingerprint of a server's identity, credentials and headers, and checks a
 * saved fingerprint together with the install id the server reports. WEBUI servers and servers
 * without an install id get no fingerprint, so they never match.
 */
package com.obletec.hermex.data

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray

object PhoneBrowserTrust {
    fun fingerprint(server: ServerConfig): String? {
        val installId = server.installId?.takeIf { it.isNotBlank() } ?: return null
        if (server.kind == ServerKind.WEBUI) return null
        val value = JSONArray()
            .put(server.id)
            .put(server.url)
            .put(server.kind.name)
            .put(installId)
            .put(server.username)
            .put(server.password)
            .put(server.oauth?.provider.orEmpty())
            .put(server.oauth?.userId.orEmpty())
        // Header keys are lowercased and sorted, so their order and case do not change the hash.
        server.headers.entries
            .sortedBy { it.key.lowercase(Locale.ROOT) }
            .forEach { value.put(it.key.lowercase(Locale.ROOT)).put(it.value) }
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toString().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun matches(
        server: ServerConfig,
        savedFingerprint: String?,
        reportedInstallId: String?,
    ): Boolean {
        // A change to any hashed field, such as the password, makes this false.
        return !reportedInstallId.isNullOrBlank() &&
            server.installId == reportedInstallId &&
            savedFingerprint != null &&
            fingerprint(server) == savedFingerprint
    }
}
