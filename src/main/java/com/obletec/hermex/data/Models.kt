package com.obletec.hermex.data

import java.net.URI
import java.util.Locale

/** Normalizes a pasted server address to its scheme, host and port. */
internal fun normalizeServerAddress(input: String): String {
    var value = input.trim()
    require(value.isNotBlank()) { "Enter your Hermes server address." }
    if ("://" !in value) {
        val host = value.substringBefore('/').substringBefore(':').lowercase(Locale.ROOT)
        val local = host == "localhost" || host.endsWith(".local") || '.' !in host ||
            host.startsWith("10.") || host.startsWith("") || host.startsWith("127.") ||
            host.matches(Regex("")) ||
            host.matches(Regex(""))
        value = (if (local) "http://" else "https://") + value
    }
    value = value.replaceFirst(Regex("", RegexOption.IGNORE_CASE), "https://")
        .replaceFirst(Regex("", RegexOption.IGNORE_CASE), "http://")
    val uri = try {
        URI(value)
    } catch (e: Exception) {
        throw IllegalArgumentException("This server address is invalid.")
    }
    require(uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank() &&
        uri.userInfo == null) { "Use an HTTP or HTTPS server address without credentials in the URL." }
    val path = (uri.path ?: "").trim(*charArrayOf())
    require(path.isEmpty() || path.substringBefore('/') in
        listOf("login", "auth", "api", "chat", "sessions")) {
        "Use the server's root address, without a proxy path."
    }
    return URI(uri.scheme.lowercase(Locale.ROOT), null, uri.host, uri.port, null, null, null)
        .toASCIIString().trimEnd(*charArrayOf())
}
