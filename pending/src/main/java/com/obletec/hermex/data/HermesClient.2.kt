package com.obletec.hermex.data

import org.json.JSONArray
import org.json.JSONObject

class HermesClient(
    private val server: ServerConfig,
) {
    private var oauth: BrowserCredential? = null

    private var accessToken: String? = null
    internal var pageToken: String? = null

    @Volatile
    private var serverInfo: ServerInfo? = null

    @Volatile
    private var rejected = false
    private var knownInstallId: String? = null
    private var sequence = 0

    private suspend fun signInDirect(status: JSONObject) {
        val version = Wire.text(status, "version")
        val versionParts = Regex("^(\\d+)\\.(\\d+)\\.(\\d+)").find(version)
            ?.groupValues
            ?.drop(1)
            ?.map { it.toInt() }
        // Versions compare numerically part by part, so 0.21.10 passes while 0.20.9 fails. A
        // version string that doesn't start with three numbers skips this check.
        if (versionParts != null &&
            compareValuesBy(versionParts, listOf(0, 21, 3), { it[0] }, { it[1] }, { it[2] }) < 0
        ) {
            throw HermesException(0, "Update Hermes to 0.21.3 or later before connecting.")
        }

        // A blank install id counts as absent, and an absent id on either side skips the host
        // comparison below.
        val installId = Wire.text(status, "install_id").takeUnless { it.isBlank() }
        val known = knownInstallId
        if (known != null && installId != null && known != installId) {
            throw HermesException(
                0,
                "This address now reaches a different Hermes host. Add it as a new server to keep local data separate.",
            )
        }

        val authRequired = Wire.bool(status, "auth_required")
        val providers = status.optJSONArray("auth_providers") ?: JSONArray()
        val flows = status.optJSONArray("auth_flows") ?: JSONArray()
        val basicSupported = (0 until providers.length()).any { providers.optString(it) == "basic" }
        val browserSupported = (0 until flows.length()).any { flows.optString(it) == "native_pkce" }
        // Recorded before any sign-in step runs, so server details stay available even when
        // sign-in then throws.
        serverInfo = ServerInfo(version, authRequired, installId, ServerKind.DIRECT, browserSupported, basicSupported)

        if (!authRequired) {
            // An open host must not be paired with stored credentials.
            if (server.username.isNotBlank() || server.password.isNotEmpty() || oauth != null) {
                throw HermesException(401, "This host's sign-in settings changed. Save it again without credentials.")
            }
            val page = raw("GET", "/")
            if (page.code !in 200 until 300) {
                throw page.failure()
            }
            // The dashboard page embeds the session token in a script assignment.
            val token = Regex("__HERMES_SESSION_TOKEN__\\s*=\\s*\"([^\"\\\\]+)\"")
                .find(page.text)
                ?.groupValues
                ?.get(1)
            // Assigned before the null check, so a page without a token also clears any earlier
            // token.
            pageToken = token
            if (token == null) {
                throw HermesException(
                    0,
                    "This host does not provide the dashboard session protocol supported by SommoHermes.",
                )
            }
            raw("GET", "/api/profiles/active", accept = true).accepted()
        } else if (oauth != null) {
            // Refreshes only when no access token is held yet.
            if (accessToken == null) {
                refreshBrowser()
            }
            val identity = raw("GET", "/api/auth/me", accept = true).accepted() as? JSONObject
            if (identity == null ||
                Wire.text(identity, "provider") != oauth!!.provider ||
                Wire.text(identity, "user_id") != oauth!!.userId
            ) {
                throw HermesException(401, "The browser signed in to a different account. Sign in again.")
            }
        } else {
            if (!basicSupported) {
                throw HermesException(
                    0,
                    if (browserSupported) "This host requires browser sign-in."
                    else "This host offers no supported sign-in method.",
                )
            }
            val body = JSONObject().put("provider", "basic")
                .put("username", server.username)
                .put("password", server.password)
            val login = raw("POST", "/auth/password-login", body = body)
            if (login.code == 401) {
                // Only a 401 marks the credentials as rejected. Other failures are left to
                // accepted().
                rejected = true
                throw login.failure()
            }
            login.accepted()
            val identity = raw("GET", "/api/auth/me", accept = true).accepted() as? JSONObject
            // The basic path checks only the provider, not the user.
            if (identity == null || Wire.text(identity, "provider") != "basic") {
                throw HermesException(401, "The server returned an unexpected sign-in identity.")
            }
        }

        // The first host seen is pinned only after a sign-in that did not throw.
        if (knownInstallId == null) {
            knownInstallId = installId
        }
    }
}
