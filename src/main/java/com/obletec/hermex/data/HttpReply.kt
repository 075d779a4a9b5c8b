/*
 * Turns a raw status and body into parsed JSON or a HermesException. accepted parses 2xx bodies
 * and otherwise builds failure, which prefers text that Wire.text draws from the body, capped at
 * 400 characters, over a status-based message.
 */
package com.obletec.hermex.data

import org.json.JSONObject
import org.json.JSONTokener

/** A raw HTTP status and body from the server. */
internal data class HttpReply(val code: Int, val text: String) {
    fun json(): Any = try {
        // Blank bodies parse as an empty object, while other text may yield an object, array,
        // string, number or other JSON value.
        if (text.isBlank()) JSONObject() else JSONTokener(text).nextValue()
    } catch (e: Exception) {
        throw HermesException(code, "The server returned an unreadable response. Check its address and access proxy.")
    }

    fun accepted(): Any = if (code in 200..299) json() else throw failure()

    fun failure(): HermesException {
        // A body that is unreadable or not an object gives null here, so the fallback text is
        // used.
        val body = runCatching { json() as? JSONObject }.getOrNull()
        val server = body?.let { Wire.text(it, "detail", "message", "error") }.orEmpty().take(400)
        val fallback = when (code) {
            401, 403 -> "Sign-in was refused. Check your credentials and access headers."
            404 -> "This feature is unavailable on this server."
            409 -> "The server changed while this action was in progress. Refresh and try again."
            400 -> "The server refused this request. Check its dashboard.public_url and connection settings."
            in 300..399 -> "The server redirected to a sign-in page. Configure the access proxy headers."
            in 500..599 -> "The Hermes server could not complete this request."
            else -> "The server refused this request (HTTP $code)."
        }
        return HermesException(code, server.ifBlank { fallback })
    }
}
