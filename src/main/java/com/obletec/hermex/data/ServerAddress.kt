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
            host.startsWith("10.") || host.startsWith("192.168.") || host.startsWith("127.") ||
            host.matches(Regex("172\\.(1[6-9]|2\\d|3[01])\\..*")) ||
            host.matches(Regex("100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\..*"))
        value = (if (local) "http://" else "https://") + value
    }
    value = value.replaceFirst(Regex("^https://", RegexOption.IGNORE_CASE), "https://")
        .replaceFirst(Regex("^http://", RegexOption.IGNORE_CASE), "http://")
    val uri = try {
        URI(value)
    } catch (e: Exception) {
        throw IllegalArgumentException("This server address is invalid.")
    }
    require(uri.scheme in listOf("http", "https") && !uri.host.isNullOrBlank() &&
        uri.userInfo == null) { "Use an HTTP or HTTPS server address without credentials in the URL." }
    val path = (uri.path ?: "").trim(*charArrayOf('/'))
    require(path.isEmpty() || path.substringBefore('/') in
        listOf("login", "auth", "api", "chat", "sessions")) {
        "Use the server's root address, without a proxy path."
    }
    return URI(uri.scheme.lowercase(Locale.ROOT), null, uri.host, uri.port, null, null, null)
        .toASCIIString().trimEnd(*charArrayOf('/'))
}
