package com.obletec.hermex.data

import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

class HermesClient(
    private val transport: HttpTransport,
    private val scope: CoroutineScope,
) {
    private var authEpoch = 0

    private var replayEpoch: String? = null

    private var sequence = 0


    private var gateway: GatewayTransport? = null


    internal var pageToken: String? = null


    // ------------------------------------------------------------------
    // MARK: - HTTP
    // ------------------------------------------------------------------

    // A 401 re-signs in once, for the epoch the request was sent under, and the
    // retried reply surfaces to the caller.
    suspend fun request(
        method: String,
        path: String,
        query: Map<String, String>? = null,
        body: Any? = null,
        timeoutSeconds: Long? = null,
    ): Any? {
        signIn()
        val epoch = authEpoch
        val first = raw(method, path, query, body, authorized = true, timeoutSeconds)
        if (first.code != 401) return first.accepted()
        signIn(epoch)
        checkCurrent()
        return raw(method, path, query, body, authorized = true, timeoutSeconds).accepted()
    }

    // ------------------------------------------------------------------
    // MARK: - Gateway + transport
    // ------------------------------------------------------------------

    private fun socket(): GatewayTransport {
        checkCurrent()
        gateway?.let { return it }
        // Second check under the lock so concurrent callers share one GatewayTransport rather than
        // each building their own.
        synchronized(this) {
            gateway?.let { return it }
            return GatewayTransport(
                transport = transport,
                scope = scope,
                openRequest = {
                    signIn()
                    // With a page token the upgrade is authorized by query token;
                    // otherwise by a one-time ticket carried in the subprotocol header
                    if (pageToken != null) {
                        // Going through request() first means a 401 re-signs before the upgrade is
                        // sent.
                        request("GET", "/api/profiles/active")
                        transport.request("GET", "/api/ws", mapOf("token" to pageToken!!), null, null, null)
                    } else {
                        val ticket = request(
                            method = "POST",
                            path = "/api/auth/ws-ticket",
                            body = JSONObject(),
                        ) as? JSONObject
                        // A missing ticket field or a reply that is not an object both give a
                        // blank code, so no upgrade is attempted.
                        val code = ticket?.let { Wire.text(it, "ticket") }.orEmpty()
                        if (code.isBlank()) throw HermesException(0, "The host did not issue a gateway ticket.")
                        transport.request("GET", "/api/ws", emptyMap(), null, null, null).newBuilder()
                            .header("Sec-WebSocket-Protocol", "hermes-gateway-v1, hermes-gateway-ticket.$code")
                            .build()
                    }
                },
                juncture = { epoch ->
                    replayEpoch = epoch
                },
                onEvent = { receiveOrdered(it) },
                onError = { disconnected(it) },
            ).also { gateway = it }
        }
    }

    suspend fun call(method: String, params: JSONObject = JSONObject()): JSONObject {
        signIn()
        // Legacy hosts get no gateway; the check comes after signIn().
        if (isLegacy) throw HermesException(0, "This operation requires a direct Hermes host.")
        val call = socket().call(method, params)
        checkCurrent()
        return call
    }

    // ------------------------------------------------------------------
    // MARK: - Profiles + session summaries
    // ------------------------------------------------------------------

    // Profiles on the host; a single "default" profile when it lists none
    suspend fun profiles(): List<Profile> {
        signIn()
        val raw = if (isLegacy) {
            request("GET", "/api/profiles")
        } else {
            call("profiles.list", JSONObject().put("include_sessions", true))
        }
        // The list may come back bare or wrapped under "profiles"; any other shape yields no rows.
        val rows = when (raw) {
            is JSONArray -> raw
            is JSONObject -> raw.optJSONArray("profiles")
            else -> null
        }
        // Rows that Wire.profile rejects are dropped, so a reply of only bad rows also falls back
        // to "default".
        val profiles = Wire.objects(rows).mapNotNull { Wire.profile(it) }
        return profiles.ifEmpty { listOf(Profile("default")) }
    }

    // Name of the host's current profile
    suspend fun activeProfile(): String {
        signIn()
        val raw = request("GET", if (isLegacy) "/api/profiles" else "/api/profiles/active")
        val legacy = (raw as? JSONObject)
            ?: throw HermesException(0, "The host did not identify its current Profile.")
        // Legacy hosts report the name under "active" on /api/profiles, direct hosts under
        // "current"; a blank name becomes "default".
        val name = Wire.text(legacy, if (isLegacy) "active" else "current")
        return name.ifBlank { "default" }
    }

}
