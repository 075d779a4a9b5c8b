package com.obletec.hermex.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/** Thin client over the upstream hermes-webui REST surface. */
class HermesClient(
    private val server: ServerConfig,
    private val transport: HttpTransport,
    private val scope: CoroutineScope,
) {
    private var accessToken: String? = null
    private var onBrowserCredentialChanged: ((BrowserCredential?) -> Unit)? = null

    internal var pageToken: String? = null
    @Volatile private var rejected = false
    @Volatile private var serverInfo: ServerInfo? = null

    /** Credential issued by the browser sign-in; renewed by [refreshBrowser]. */
    private var oauth: BrowserCredential? = null

    @Throws(HermesException::class, JSONException::class)
    private suspend fun signInLegacy() {
        val health = raw("GET", "/health").accepted() as? JSONObject
            ?: throw HermesException(0, "This address does not identify a hermes-webui server.")
        val status = raw("GET", "/api/auth/status").accepted() as? JSONObject ?: JSONObject()
        val authEnabled = Wire.bool(status, "auth_enabled")
        if (authEnabled && !Wire.bool(status, "logged_in")) {
            // The login is refused only when the server reports password_auth_enabled as false; if
            // the field is absent, the password is still attempted.
            if (status.has("password_auth_enabled") && !Wire.bool(status, "password_auth_enabled"))
                throw HermesException(0, "This webui requires browser or trusted-proxy sign-in. Configure its access headers.")
            val reply = raw("POST", "/api/auth/login", body = JSONObject().put("password", server.password))
            // The rejected flag is set on 401 before accepted() inspects the reply.
            if (reply.code == 401) rejected = true
            val body = reply.accepted() as? JSONObject
            // Only an explicit false "ok" counts as refusal; a missing "ok" or a non-object body
            // passes.
            if (body != null && body.has("ok") && !Wire.bool(body, "ok"))
                throw HermesException(401, "The server refused this password.")
        }
        serverInfo = ServerInfo(Wire.text(health, "version"), authEnabled, null, ServerKind.WEBUI)
    }

    @Throws(HermesException::class, JSONException::class)
    private suspend fun refreshBrowser() {
        // Without a browser credential, there is nothing to refresh and this returns quietly.
        val current = oauth ?: return
        val reply = raw("POST", "/auth/native/refresh",
            body = JSONObject().put("provider", current.provider).put("refresh_token", current.refreshToken))
        if (reply.code == 401) { rejected = true; throw HermesException(401, "Browser sign-in expired. Sign in again.") }
        val body = reply.accepted() as? JSONObject
            ?: throw HermesException(0, "The browser sign-in reply is unreadable.")
        adoptBrowserTokens(body)
    }

    @Throws(HermesException::class)
    private fun adoptBrowserTokens(tokens: JSONObject) {
        val access = Wire.text(tokens, "access_token")
        val refresh = Wire.text(tokens, "refresh_token")
        val provider = Wire.text(tokens, "provider")
        val userId = Wire.text(tokens, "user_id")
        // All four fields are required, and the check runs before any assignment, so a partial
        // reply leaves the earlier tokens untouched.
        if (listOf(access, refresh, provider, userId).any { it.isBlank() })
            throw HermesException(0, "The server returned incomplete browser credentials.")
        accessToken = access
        val credential = BrowserCredential(provider, userId, refresh)
        // The listener sees the new credential before oauth is reassigned; if it throws,
        // accessToken is already new while oauth still holds the previous credential.
        onBrowserCredentialChanged?.invoke(credential)
        oauth = credential
    }

    @Throws(HermesException::class, JSONException::class)
    suspend fun signInWithBrowser(code: String, verifier: String): BrowserCredential {
        val reply = raw("POST", "/auth/native/token",
            body = JSONObject().put("code", code).put("code_verifier", verifier))
        adoptBrowserTokens(reply.accepted() as? JSONObject
            ?: throw HermesException(0, "Browser sign-in failed."))
        // The rejection is cleared only after new tokens are adopted, before connecting.
        rejected = false
        connect()
        return oauth!!
    }

    // HTTP

    private suspend fun raw(method: String, path: String, query: Map<String, String> = emptyMap(),
        body: Any? = null, authorized: Boolean = false,
        timeoutSeconds: Long? = null): HttpReply {
        checkCurrent()
        val request = transport.request(method, path, query, body,
            pageToken = if (authorized) pageToken else null,
            accessToken = if (authorized) accessToken else null)
        val reply = withContext(Dispatchers.IO) { transport.execute(request, timeoutSeconds = timeoutSeconds) }
        checkCurrent()
        return reply
    }

}
