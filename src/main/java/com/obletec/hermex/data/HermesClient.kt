/*
 * Signs in to a Hermes host over HTTP, then runs every chat operation one of two ways: through a
 * gateway socket on direct hosts, or through plain HTTP plus a legacy stream object on webui
 * hosts. isLegacy picks the way for each call. signIn runs under authMutex and bumps authEpoch,
 * and request re-signs in once on a 401 for the epoch it was sent under. Events from the gateway
 * or the legacy stream pass through receiveUnlocked and deliver under deliveryMutex, which filter
 * them to the current runtime, check sequence gaps and emit them on events. attach resumes a
 * session, replays missed events, loads the transcript and drains events held meanwhile;
 * disconnected reruns attach with backoff, and conversationGeneration plus retired make superseded
 * work end in CancellationException.
 */
package com.obletec.hermex.data

import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Facade over the Hermes servers. [isLegacy] selects
 * the wire; everything the UI calls is version-agnostic.
 */
class HermesClient(
    val server: ServerConfig
) {
    /**
     * Bearer token sent on authorized calls. adoptBrowserTokens sets it, and an epoch-driven
     * re-sign-in clears it so a stale token is never resent.
     */
    private var accessToken: String? = null
    /**
     * True while a conversation should stay attached. disconnected starts the reconnect loop only
     * when it is true, and the loop exits once it turns false.
     */
    private var active = false
    /**
     * Gateway replay epoch recorded at the end of the last successful attach. The next attach
     * compares it with replayEpoch to decide whether to restart sequence numbering and whether to
     * request a history reload.
     */
    private var attachedEpoch: String? = null
    /**
     * While true, under eventLock, receiveUnlocked parks incoming events in held instead of
     * delivering them. It is set for the span of a direct-host attach.
     */
    private var attaching = false
    /**
     * Counts completed sign-ins. request captures it before sending, so a 401 triggers a new
     * sign-in only if no other caller already finished one in the meantime.
     */
    private var authEpoch = 0

    /**
     * Invalidated with a reason whenever the chat, runtime or connection changes underneath it.
     */
    @Volatile
    internal var browserController: BrowserController? = null

    /**
     * Runtime id of the attached conversation; on legacy hosts it is the stored session id.
     * deliver and receiveUnlocked drop events tagged with any other id. It is null while
     * disconnected or detached.
     */
    @Volatile
    var currentRuntimeId: String? = null
        private set

    /**
     * Stored session being viewed. attach replaces it with the resumed snapshot, and deliver
     * patches it from session.info events.
     */
    @Volatile
    var currentSession: Session? = null
        private set

    /**
     * Created lazily by socket() and reused for the life of the client.
     */
    private var gateway: GatewayTransport? = null
    /**
     * Runtime id from the previous successful attach. null means the next attach is reported as
     * initial_attach, and a different id restarts sequence numbering.
     */
    private var lastRuntime: String? = null

    /**
     * Receives each credential adoptBrowserTokens accepts, before oauth is replaced with it.
     */
    var onBrowserCredentialChanged: ((BrowserCredential) -> Unit)? = null

    /**
     * Session token scraped from the dashboard page on hosts without authentication. It goes out
     * with authorized calls and as the query token of the gateway upgrade.
     */
    internal var pageToken: String? = null
    /**
     * The single reconnect loop; disconnected does not start a second one while this job is
     * active.
     */
    private var reconnectJob: Job? = null

    /**
     * Set when the host answers a sign-in with 401. From then on signIn refuses to try again and
     * disconnected stops reconnecting, until signInWithBrowser clears it.
     */
    @Volatile
    private var rejected = false

    /**
     * Epoch the gateway reported through onReady, read by attach to detect a restarted event log.
     */
    private var replayEpoch: String? = null

    /**
     * Set once by close(); checkCurrent then turns every later call into a CancellationException.
     */
    @Volatile
    internal var retired = false

    /**
     * Highest event seq delivered for the current runtime, guarded by eventLock. deliver drops
     * anything at or below it. It restarts at 0 for a new runtime, a new epoch or after
     * detachSession.
     */
    private var sequence = 0

    /**
     * Filled by signInDirect or signInLegacy; once set, its kind overrides the configured kind in
     * isLegacy.
     */
    @Volatile
    var serverInfo: ServerInfo? = null
        private set

    /**
     * Read and written under authMutex inside signIn; a failed sign-in leaves it false, so the
     * next call tries again.
     */
    @Volatile
    private var signedIn = false

    /**
     * Legacy event stream, built on first use by legacyStream() and closed on suspend, detach and
     * close.
     */
    private var sse: LegacyStream? = null

    /**
     * Shared HTTP layer. Gateway upgrades, the legacy stream, multipart uploads and downloads all
     * build requests on it directly.
     */
    private val transport = HttpTransport(server)
    /**
     * SupervisorJob keeps one failed child, such as a reconnect attempt, from cancelling the event
     * pump or other children. close() cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises sign-ins so concurrent callers share one attempt and see the same authEpoch.
     */
    private val authMutex = Mutex()
    /**
     * Serialises switchProfile calls.
     */
    private val profileMutex = Mutex()
    /**
     * Serialises attach, including the attach calls made by the reconnect loop.
     */
    private val attachMutex = Mutex()
    /**
     * No replay. emit waits only when subscribers lag by more than 1024 buffered events, and with
     * no subscriber an emitted event is dropped.
     */
    private val output = MutableSharedFlow<JSONObject>(extraBufferCapacity = 1024)
    /**
     * Unbounded, so receive() can hand legacy stream events over with trySend without ever
     * blocking the stream.
     */
    private val incoming = Channel<JSONObject>(Channel.UNLIMITED)

    /**
     * Read-only view of output. Chat events, connection.state, session.snapshot and history.reload
     * markers all arrive here.
     */
    val events: SharedFlow<JSONObject> = output.asSharedFlow()

    /** Credential issued by the browser sign-in; renewed by [refreshBrowser]. */
    private var oauth: BrowserCredential? = server.oauth
    /**
     * Install id this server entry is bound to. signInDirect rejects a host reporting a different
     * one and records the first id it sees.
     */
    private var knownInstallId: String? = server.installId
    /**
     * attach, suspendConnection, detachSession and close each bump it. checkOwner and upload
     * compare it with a value captured earlier to abandon stale work.
     */
    private val conversationGeneration = AtomicInteger(0)
    /**
     * Guards attaching, held and the sequence check in deliver; it is held only briefly and never
     * across a suspension.
     */
    private val eventLock = Any()
    /**
     * Held by receiveOrdered and by the drain at the end of attach, so held events go out before
     * anything that arrives after attaching is cleared.
     */
    private val deliveryMutex = Mutex()
    /**
     * Events parked during attach: at most 1024, plus a single history.reload marker once a
     * non-method event overflows.
     */
    private val held = ArrayList<JSONObject>()

    init {
        // Incoming events are handed on one at a time, in arrival order.
        scope.launch {
            // Gateway events bypass this loop; only legacy stream events arrive through incoming.
            // The loop ends when close() cancels the scope.
            for (event in incoming) receiveOrdered(event)
        }
    }

    /**
     * Until sign-in identifies the host, this falls back to the configured kind. For example, an
     * AUTO entry reads as non-legacy before its first sign-in.
     */
    val isLegacy: Boolean
        get() = serverInfo?.kind == ServerKind.WEBUI || (serverInfo == null && server.kind == ServerKind.WEBUI)

    /**
     * Hands a browser controller its view of this client.
     */
    internal fun browserControllerHost(): BrowserControllerHost = HermesClientBrowserControllerHost(this)

    /**
     * Called before and after each network step, so a client closed mid-call never returns results
     * or mutates state.
     */
    internal fun checkCurrent() {
        if (retired) {
            throw CancellationException("This server connection has been retired.")
        }
    }

    /**
     * Signing in also identifies the host; only direct hosts then open the gateway, since legacy
     * hosts stream over HTTP.
     */
    suspend fun connect(): ServerInfo {
        signIn()
        if (!isLegacy) socket().connect()
        checkCurrent()
        // signIn returns early when already signed in, so this also covers a client whose info was
        // never filled.
        return serverInfo ?: throw HermesException(0, "The server did not identify itself.")
    }

    /**
     * With requiredEpoch null, this is a no-op once signed in. With an epoch, it signs in again
     * only if authEpoch still matches. Example: two requests sent at epoch 3 both get 401; the
     * first re-signs in (epoch 4), and the second sees 4 ≠ 3 and simply retries with the new
     * tokens.
     */
    private suspend fun signIn(requiredEpoch: Int? = null) {
        authMutex.withLock {
            checkCurrent()
            if (signedIn && requiredEpoch == null) return
            if (signedIn && requiredEpoch != null && requiredEpoch != authEpoch) return
            // A host that already refused these credentials is not asked again, which keeps a
            // wrong password from being retried in a loop.
            if (rejected) {
                throw HermesException(401, "Update this server's sign-in before reconnecting.")
            }
            // Cleared first, so an exception anywhere below leaves the client signed out and the
            // next call retries.
            signedIn = false
            // Dropping the tokens makes the browser path below refresh its access token and the
            // open-host path re-scrape the page token.
            if (requiredEpoch != null) {
                accessToken = null
                pageToken = null
            }
            // Before the first sign-in, serverInfo is null and the configured kind decides which
            // protocol to try.
            val requestedKind = serverInfo?.kind ?: server.kind
            if (requestedKind == ServerKind.WEBUI) {
                signInLegacy()
            } else {
                // The status probe tells dashboards apart. A 2xx JSON body with auth_required is a
                // direct host; under AUTO a 404 or any other 2xx falls back to the legacy sign-in;
                // an explicit direct entry with a 2xx but no auth_required is rejected; any other
                // status becomes an error.
                val status = raw("GET", "/api/status")
                // A body that is not a JSON object reads as null here, so it can never match the
                // first branch.
                val json = runCatching { status.json() as? JSONObject }.getOrNull()
                when {
                    status.code in 200..299 && json?.has("auth_required") == true -> signInDirect(json)
                    requestedKind == ServerKind.AUTO && (status.code == 404 || status.code in 200..299) -> signInLegacy()
                    status.code in 200..299 -> throw HermesException(
                        0,
                        "This address does not identify a Hermes dashboard. For hermes-webui select the legacy connection type."
                    )
                    else -> throw status.failure()
                }
            }
            // close() may have run during the network calls, and a retired client must not be
            // marked signed in.
            checkCurrent()
            signedIn = true
            // Each completed sign-in moves the epoch on, which stops requests that failed under
            // the old epoch from signing in again.
            authEpoch++
        }
    }

    private suspend fun signInDirect(status: JSONObject) {
        val version = Wire.text(status, "version")
        // Takes the leading x.y.z numbers. Example: "0.21.2-rc" gives [0, 21, 2], which is below
        // [0, 21, 3] and throws, while "0.22.0" passes. A version without that prefix yields null
        // and skips the check.
        val versionParts = Regex("^(\\d+)\\.(\\d+)\\.(\\d+)").find(version)
            ?.groupValues
            ?.drop(1)
            ?.map { it.toInt() }
        if (versionParts != null &&
            compareValuesBy(versionParts, listOf(0, 21, 3), { it[0] }, { it[1] }, { it[2] }) < 0
        ) {
            throw HermesException(0, "Update Hermes to 0.21.3 or later before connecting.")
        }

        // A blank install id counts as absent, so the mismatch check below is skipped for it.
        val installId = Wire.text(status, "install_id").takeUnless { it.isBlank() }
        val known = knownInstallId
        // Triggers only when both ids are known and differ.
        if (known != null && installId != null && known != installId) {
            throw HermesException(
                0,
                "This address now reaches a different Hermes host. Add it as a new server to keep local data separate.",
            )
        }

        val authRequired = Wire.bool(status, "auth_required")
        val providers = status.optJSONArray("auth_providers") ?: JSONArray()
        val flows = status.optJSONArray("auth_flows") ?: JSONArray()
        // basic means password sign-in is offered; native_pkce means the browser code exchange
        // used by signInWithBrowser is offered.
        val basicSupported = (0 until providers.length()).any { providers.optString(it) == "basic" }
        val browserSupported = (0 until flows.length()).any { flows.optString(it) == "native_pkce" }
        // serverInfo is recorded before authentication, so isLegacy already reads false even if a
        // later step throws.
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
            // Assigned even when null, which also drops any token from an earlier sign-in.
            pageToken = token
            if (token == null) {
                throw HermesException(
                    0,
                    "This host does not provide the dashboard session protocol supported by SommoHermes.",
                )
            }
            // An authorized call made with the freshly scraped token, passed through accepted().
            raw("GET", "/api/profiles/active", authorized = true).accepted()
        } else if (oauth != null) {
            // Refreshes only when there is no access token: on the first sign-in, or after an
            // epoch-driven sign-in cleared it.
            if (accessToken == null) {
                refreshBrowser()
            }
            val identity = raw("GET", "/api/auth/me", authorized = true).accepted() as? JSONObject
            // The reported provider and user id must both match the stored credential.
            if (identity == null ||
                Wire.text(identity, "provider") != oauth!!.provider ||
                Wire.text(identity, "user_id") != oauth!!.userId
            ) {
                throw HermesException(401, "The browser signed in to a different account. Sign in again.")
            }
        } else {
            // Without password support, the message says whether browser sign-in would work
            // instead.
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
            // A 401 here marks the credentials rejected, so signIn and the reconnect loop stop
            // retrying the same password.
            if (login.code == 401) {
                rejected = true
                throw login.failure()
            }
            login.accepted()
            // Login alone is not trusted; the follow-up identity call must report the basic
            // provider.
            val identity = raw("GET", "/api/auth/me", authorized = true).accepted() as? JSONObject
            if (identity == null || Wire.text(identity, "provider") != "basic") {
                throw HermesException(401, "The server returned an unexpected sign-in identity.")
            }
        }

        if (knownInstallId == null) {
            knownInstallId = installId
        }
    }

    @Throws(HermesException::class, JSONException::class)
    private suspend fun signInLegacy() {
        // /health must return a JSON object; otherwise the address is not treated as a webui host.
        val health = raw("GET", "/health").accepted() as? JSONObject
            ?: throw HermesException(0, "This address does not identify a hermes-webui server.")
        // A non-object auth status becomes an empty object, which reads as auth disabled.
        val status = raw("GET", "/api/auth/status").accepted() as? JSONObject ?: JSONObject()
        val authEnabled = Wire.bool(status, "auth_enabled")
        if (authEnabled && !Wire.bool(status, "logged_in")) {
            // Login is skipped when the host is already logged in. A host that states
            // password_auth_enabled false is refused, but a host that omits the key still gets the
            // password.
            if (status.has("password_auth_enabled") && !Wire.bool(status, "password_auth_enabled"))
                throw HermesException(0, "This webui requires browser or trusted-proxy sign-in. Configure its access headers.")
            val reply = raw("POST", "/api/auth/login", body = JSONObject().put("password", server.password))
            // Set before accepted() runs on the reply, so a refused password blocks further
            // sign-in attempts.
            if (reply.code == 401) rejected = true
            val body = reply.accepted() as? JSONObject
            // A body without an ok key is accepted as a successful login.
            if (body != null && body.has("ok") && !Wire.bool(body, "ok"))
                throw HermesException(401, "The server refused this password.")
        }
        // Legacy hosts report no install id, so the install-id binding never applies to them.
        serverInfo = ServerInfo(Wire.text(health, "version"), authEnabled, null, ServerKind.WEBUI)
    }

    @Throws(HermesException::class, JSONException::class)
    private suspend fun refreshBrowser() {
        // Does nothing without a stored browser credential.
        val current = oauth ?: return
        val reply = raw("POST", "/auth/native/refresh",
            body = JSONObject().put("provider", current.provider).put("refresh_token", current.refreshToken))
        // An expired refresh token marks the client rejected, so reconnects stop until the user
        // signs in again.
        if (reply.code == 401) { rejected = true; throw HermesException(401, "Browser sign-in expired. Sign in again.") }
        val body = reply.accepted() as? JSONObject
            ?: throw HermesException(0, "The browser sign-in reply is unreadable.")
        adoptBrowserTokens(body)
    }

    @Throws(HermesException::class)
    private fun adoptBrowserTokens(tokens: JSONObject) {
        // All four fields must be non-blank. Otherwise nothing is stored and the current
        // credential stays in place.
        val access = Wire.text(tokens, "access_token")
        val refresh = Wire.text(tokens, "refresh_token")
        val provider = Wire.text(tokens, "provider")
        val userId = Wire.text(tokens, "user_id")
        if (listOf(access, refresh, provider, userId).any { it.isBlank() })
            throw HermesException(0, "The server returned incomplete browser credentials.")
        accessToken = access
        val credential = BrowserCredential(provider, userId, refresh)
        // The callback sees the new credential before oauth is reassigned on the next line.
        onBrowserCredentialChanged?.invoke(credential)
        oauth = credential
    }

    @Throws(HermesException::class, JSONException::class)
    suspend fun signInWithBrowser(code: String, verifier: String): BrowserCredential {
        // Exchanges the browser's authorization code and its verifier for tokens, without an
        // authorized header.
        val reply = raw("POST", "/auth/native/token",
            body = JSONObject().put("code", code).put("code_verifier", verifier))
        adoptBrowserTokens(reply.accepted() as? JSONObject
            ?: throw HermesException(0, "Browser sign-in failed."))
        // A fresh browser sign-in lifts any earlier rejection before connect() runs its own
        // sign-in.
        rejected = false
        connect()
        // oauth is non-null here because adoptBrowserTokens either assigned it or threw.
        return oauth!!
    }

    // HTTP

    private suspend fun raw(method: String, path: String, query: Map<String, String> = emptyMap(),
        body: Any? = null, authorized: Boolean = false,
        timeoutSeconds: Long? = null): HttpReply {
        // Checked on both sides of the call, so a response that arrives after close() is never
        // returned.
        checkCurrent()
        // An authorized call carries whichever of the page token and bearer token is present; an
        // unauthorized one carries neither.
        val request = transport.request(method, path, query, body,
            token = if (authorized) pageToken else null,
            bearer = if (authorized) accessToken else null)
        val reply = withContext(Dispatchers.IO) { transport.execute(request, timeoutSeconds = timeoutSeconds) }
        checkCurrent()
        return reply
    }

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
    ): Any {
        signIn()
        val epoch = authEpoch
        // Authorized calls carry the tokens of whichever epoch is current at this point.
        val first = raw(method, path, query.orEmpty(), body, authorized = true, timeoutSeconds)
        // Only a 401 gets a retry; every other status goes straight through accepted().
        if (first.code != 401) return first.accepted()
        signIn(epoch)
        checkCurrent()
        return raw(method, path, query.orEmpty(), body, authorized = true, timeoutSeconds).accepted()
    }

    // ------------------------------------------------------------------
    // MARK: - Gateway + transport
    // ------------------------------------------------------------------

    private fun socket(): GatewayTransport {
        // After close(), no gateway is created or returned.
        checkCurrent()
        gateway?.let { return it }
        // Double-checked so concurrent first calls share one gateway instead of building two.
        synchronized(this) {
            gateway?.let { return it }
            // Gateway events go straight to receiveOrdered, bypassing the incoming channel;
            // failures go to disconnected. The upgrade lambda runs a sign-in and returns the HTTP
            // request to upgrade.
            return GatewayTransport(
                http = transport,
                scope = scope,
                upgrade = {
                    signIn()
                    // With a page token the upgrade is authorized by query token;
                    // otherwise by a one-time ticket carried in the subprotocol header
                    if (pageToken != null) {
                        // An authorized call routed through request(), so a 401 refreshes the page
                        // token before it goes into the upgrade URL.
                        request("GET", "/api/profiles/active")
                        // pageToken is read after the call above, so it reflects any re-sign-in
                        // that call triggered.
                        transport.request("GET", "/api/ws", mapOf("token" to pageToken!!), null, null, null)
                    } else {
                        val ticket = request(
                            method = "POST",
                            path = "/api/auth/ws-ticket",
                            body = JSONObject(),
                        ) as? JSONObject
                        // A reply that is not an object, or has no ticket, ends up blank and fails
                        // on the next line.
                        val code = ticket?.let { Wire.text(it, "ticket") }.orEmpty()
                        if (code.isBlank()) throw HermesException(0, "The host did not issue a gateway ticket.")
                        // The ticket travels as a second subprotocol entry next to
                        // hermes-gateway-v1, not in the URL.
                        transport.request("GET", "/api/ws", emptyMap(), null, null, null).newBuilder()
                            .header("Sec-WebSocket-Protocol", "hermes-gateway-v1, hermes-gateway-ticket.$code")
                            .build()
                    }
                },
                onReady = { epoch ->
                    replayEpoch = epoch
                },
                onEvent = { receiveOrdered(it) },
                onFailure = { disconnected(it) },
            ).also { gateway = it }
        }
    }

    suspend fun call(method: String, params: JSONObject = JSONObject()): JSONObject {
        // The legacy check comes after sign-in because sign-in is what identifies the host kind.
        signIn()
        if (isLegacy) throw HermesException(0, "This operation requires a direct Hermes host.")
        // checkCurrent after the reply keeps a call that finishes after close() from returning.
        val reply = socket().call(method, params)
        checkCurrent()
        return reply
    }

    // ------------------------------------------------------------------
    // MARK: - Profiles + session summaries
    // ------------------------------------------------------------------

    // Profiles on the host; a single "default" profile when it lists none
    suspend fun profiles(): List<Profile> {
        signIn()
        // Legacy hosts list profiles over HTTP; direct hosts answer a gateway call that also asks
        // for sessions.
        val raw = if (isLegacy) {
            request("GET", "/api/profiles")
        } else {
            call("profiles.list", JSONObject().put("include_sessions", true))
        }
        // Accepts either a bare array or an object with a profiles array; anything else yields no
        // rows.
        val rows = when (raw) {
            is JSONArray -> raw
            is JSONObject -> raw.optJSONArray("profiles")
            else -> null
        }
        val profiles = Wire.objects(rows).mapNotNull { Wire.profile(it) }
        // Rows that Wire.profile cannot read are skipped; if none remain, one profile named
        // default stands in.
        return profiles.ifEmpty { listOf(Profile("default")) }
    }

    // Name of the host's current profile
    suspend fun activeProfile(): String {
        signIn()
        // Both kinds answer with an object, but legacy names the current profile active while
        // direct hosts name it current.
        val raw = request("GET", if (isLegacy) "/api/profiles" else "/api/profiles/active")
        val reply = (raw as? JSONObject)
            ?: throw HermesException(0, "The host did not identify its current Profile.")
        val name = Wire.text(reply, if (isLegacy) "active" else "current")
        // A blank name is reported as default.
        return name.ifBlank { "default" }
    }

    /**
     * Only legacy hosts receive a switch request; on direct hosts this only signs in, under the
     * mutex.
     */
    suspend fun switchProfile(profile: String) { profileMutex.withLock { signIn(); if (isLegacy) request("POST", "/api/profile/switch", body = JSONObject().put("name", profile)) } }

    suspend fun sessions(profile: String = "default", archived: Boolean = false): List<Session> = sessionsPage(profile, archived).rows

    suspend fun sessionsPage(profile: String = "default", archived: Boolean = false, offset: Int = 0): SessionPage {
        // A negative offset throws IllegalArgumentException before any request.
        require(offset >= 0)
        signIn()
        if (isLegacy) {
            // Legacy hosts return all rows at once and ignore the offset. Archived rows are
            // requested only when wanted, then filtered locally to exactly the requested state.
            val query = if (archived) mapOf("include_archived" to "1") else emptyMap()
            val root = request("GET", "/api/sessions", query) as? JSONObject ?: throw HermesException(0, "The server returned an unreadable session list.")
            val rows = root.optJSONArray("sessions") ?: throw HermesException(0, "The session list has no rows.")
            val sessions = Wire.objects(rows).mapNotNull { Wire.session(it, profile) }.filter { it.archived == archived }
            // A legacy page is always complete, so it never reports more pages.
            return SessionPage(sessions, sessions.size, false, rows.length(), rows.length())
        }
        val query = buildMap {
            // Direct hosts page by 100, most recent first, either archived only or archived
            // excluded.
            put("profile", profile); put("order", "recent"); put("archived", if (archived) "only" else "exclude"); put("limit", "100"); put("offset", offset.toString())
            // Active lists also exclude cron sessions, and require at least one message.
            put("exclude_sources", if (archived) "kanban,oneshot,subagent,tool" else "cron,kanban,oneshot,subagent,tool")
            if (!archived)
                put("min_messages", "1")
        }
        val root = request("GET", "/api/sessions", query) as? JSONObject ?: throw HermesException(0, "The server returned an unreadable session list.")
        val rows = root.optJSONArray("sessions") ?: throw HermesException(0, "The session list has no rows.")
        // Keep only the first session of each lineage root.
        val sessions = Wire.objects(rows).mapNotNull { row -> Wire.session(row, profile)?.takeIf { it.archived == archived && !it.title.startsWith("Group: ") }?.let { Wire.text(row, "_lineage_root_id").ifBlank { it.id } to it } }.distinctBy { it.first }.map { it.second }
        // A negative or missing total becomes null. A page counts as full when the host sent 100
        // rows, counted before filtering, and the next offset is offset plus 100 whatever survived
        // the filters.
        val total = root.optInt("total", -1).takeIf { it >= 0 }; return SessionPage(sessions, total, rows.length() >= 100, offset + 100, rows.length())
    }

    suspend fun searchSessions(query: String, profile: String = "default"): List<Session> {
        // A blank query returns nothing without contacting the host.
        if (query.isBlank()) return emptyList()
        signIn()
        // Legacy search asks for content matches five levels deep; direct search is scoped to a
        // profile, capped at 50 results and excludes the same automated sources as the active
        // list.
        val root = request("GET", "/api/sessions/search", if (isLegacy) mapOf("q" to query, "content" to "1", "depth" to "5") else mapOf("q" to query, "profile" to profile, "limit" to "50", "exclude_sources" to "cron,kanban,oneshot,subagent,tool")) as? JSONObject ?: throw HermesException(0, "The server returned unreadable search results.")
        return Wire.objects(root.optJSONArray(if (isLegacy) "sessions" else "results") ?: throw HermesException(0, "The server returned unreadable search results.")).mapNotNull { row ->
            // Search results use their own field names; map them onto the session row format.
            val normalized = if (isLegacy) row else JSONObject(row.toString()).apply {
                put("id", Wire.text(row, "session_id", "id"))
                // A snippet becomes the preview only for message hits that name a role, with the
                // >>> and <<< highlight markers removed.
                Wire.text(row, "snippet").takeIf { Wire.text(row, "role").isNotBlank() && it.isNotBlank() }?.let { put("preview", it.replace(">>>", "").replace("<<<", "")) }
                // Rows without last_active take session_started, or 0, so every normalized row
                // carries one.
                if (!has("last_active")) put("last_active", opt("session_started") ?: 0)
            }
            // Dedup by profile and id keeps the first hit when one session matches several
            // messages.
            Wire.session(normalized, profile)?.takeIf { !it.title.startsWith("Group: ") }
        }.distinctBy { it.profile to it.id }
    }

    // --- Reads ---
    suspend fun messages(session: Session, offset: Int = 0): List<ChatMessage> =
        transcriptPage(session, offset).messages

    suspend fun transcriptPage(session: Session, offset: Int = 0): TranscriptPage {
        // A negative offset throws before any request.
        require(offset >= 0)
        signIn()
        val raw: JSONObject?
        if (!isLegacy) {
            val data = request(
                "GET",
                "/api/sessions/${segment(session.id)}/messages",
                mapOf(
                    "profile" to session.profile,
                    "order" to "latest",
                    "limit" to TRANSCRIPT_PAGE_SIZE.toString(),
                    "offset" to offset.toString(),
                    "include_compacted" to "true",
                ),
            )
            raw = data as? JSONObject
        } else {
            val parameters = mutableMapOf(
                "session_id" to session.id,
                "messages" to "1",
                "msg_limit" to TRANSCRIPT_PAGE_SIZE.toString(),
            )
            // Legacy paging sends msg_before only past the first page; the first page asks for
            // renderable expansion instead.
            if (offset > 0) parameters["msg_before"] = offset.toString() else parameters["expand_renderable"] = "1"
            val data = request("GET", "/api/session", parameters) as? JSONObject
            // Legacy replies may wrap the session in a session object or return it at the top
            // level.
            raw = data?.optJSONObject("session") ?: data
        }
        val messages = raw?.optJSONArray("messages") ?: throw HermesException(0, "The server returned an unreadable transcript.")
        if (isLegacy) {
            // Legacy hosts name these fields in several spellings, so each variant is checked.
            val offsetKeys = listOf("_messages_offset", "messages_offset", "_messagesOffset", "messagesOffset")
            val truncatedKeys = listOf("_messages_truncated", "messages_truncated", "_messagesTruncated", "messagesTruncated")
            val hasTruncation = truncatedKeys.any { Wire.bool(raw, it) }
            val compactedKey = offsetKeys.firstOrNull { raw.has(it) && !raw.isNull(it) }
            // Index of the first returned message. An explicit offset field wins. Otherwise, when
            // truncated, it is the count minus the returned rows: message_count 250 with 100
            // returned on the first page gives 150, and offset 150 with 100 returned gives 50.
            // Without either, it is 0.
            val first = when {
                compactedKey != null -> raw.optInt(compactedKey, 0).coerceAtLeast(0)
                hasTruncation -> ((if (offset > 0) offset else raw.optInt("message_count", messages.length())) -
                    messages.length()).coerceAtLeast(0)
                else -> 0
            }
            // Messages are numbered from that first index, and the page reports more whenever
            // earlier messages exist.
            return TranscriptPage(
                Wire.objects(messages).mapIndexedNotNull { index, message ->
                    Wire.message(message, first + index)
                },
                first > 0,
                first,
                messages.length(),
            )
        }
        // The host's pagination.returned is preferred over the array length, and a negative value
        // falls back to the length.
        val returned = raw.optJSONObject("pagination")?.optInt("returned", -1)?.takeIf { it >= 0 } ?: messages.length()
        // A page of 100 or more means older messages may exist, and the next offset moves past the
        // rows returned.
        return TranscriptPage(
            Wire.objects(messages).mapIndexedNotNull { index, message -> Wire.message(message, offset + index) },
            returned >= TRANSCRIPT_PAGE_SIZE,
            offset + returned,
            returned,
        )
    }

    /** Reloads a chat's details, keeping the local preview when the host sends none, and the local running state. */
    suspend fun sessionDetails(session: Session): Session {
        // Legacy hosts have no details call, so the given session comes back unchanged.
        if (isLegacy) return session
        val data = request(
            "GET",
            "/api/sessions/${segment(session.id)}",
            mapOf("profile" to session.profile),
        )
            as? JSONObject ?: throw HermesException(0, "The host returned unreadable chat details.")
        return (Wire.session(data, session.profile)
            ?: throw HermesException(0, "The host did not identify this chat.")).also {
            // A reply for a different profile or id throws IllegalArgumentException instead of
            // replacing the chat.
            require(it.profile == session.profile && it.id == session.id) {
                "The chat changed. Refresh before editing it."
            }
        }.let { updated ->
            updated.copy(
                preview = updated.preview.ifBlank { session.preview },
                running = session.running,
            )
        }
    }

    // --- Chat sessions ---

    suspend fun createSession(profile: String = "default", cwd: String? = null, projectId: String? = null): Session {
        signIn()
        if (!isLegacy) {
            // Direct sessions are created over the gateway and tagged with the gui source.
            // projectId is sent only on legacy hosts.
            val params = JSONObject().put("profile", profile).put("source", "gui")
            if (!cwd.isNullOrBlank()) params.put("cwd", cwd)
            val info = call("session.create", params)
            val infoValue = info.optJSONObject("info") ?: JSONObject()
            // The stored id is preferred over the runtime session_id, because the stored id is
            // what session lists and transcript routes use.
            val storedId = Wire.text(info, "stored_session_id", "session_key").ifBlank { Wire.text(infoValue, "stored_session_id") }
            return Session(
                storedId.ifBlank { Wire.text(info, "session_id") }.takeIf { it.isNotBlank() }
                    ?: throw HermesException(0, "The host did not identify its new session."),
                profile,
                Wire.text(infoValue, "title"),
                cwd = Wire.text(infoValue, "cwd"),
                model = Wire.text(infoValue, "model"),
            )
        }
        // Legacy hosts take the working directory as workspace and may receive a project id.
        val payload = JSONObject().put("profile", profile)
        if (!cwd.isNullOrBlank()) payload.put("workspace", cwd)
        if (!projectId.isNullOrBlank()) payload.put("project_id", projectId)
        val data = request("POST", "/api/session/new", body = payload) as? JSONObject
        return data?.optJSONObject("session")?.let { Wire.session(it, profile) }
            ?: throw HermesException(0, "The host did not create the session.")
    }

    /**
     * Runs under attachMutex, so a user attach and a reconnect attempt never interleave.
     */
    suspend fun attach(session: Session): Session = attachMutex.withLock {
        checkCurrent()
        val previousRuntime = currentRuntimeId
        // Counts as the same session only while a runtime is attached and both id and profile
        // match; anything else stops browser control.
        val sameSession = previousRuntime != null &&
            currentSession?.id == session.id &&
            currentSession?.profile == session.profile
        if (!sameSession) {
            browserController?.invalidate("Browser control stopped because the chat connection changed.")
        }
        // Captured generation: any later attach, suspendConnection, detachSession or close makes
        // checkOwner throw below.
        val generation = conversationGeneration.incrementAndGet()
        active = true
        currentSession = session
        signIn()
        checkOwner(generation)
        // Legacy hosts have no runtime id, so the stored id stands in. A running stream is joined;
        // otherwise the stream watches for requests.
        if (isLegacy) {
            currentRuntimeId = session.id
            val snapshot = request("GET", "/api/session", mapOf("session_id" to session.id, "messages" to "0"))
            val legacySession = (snapshot as? JSONObject)?.optJSONObject("session")
            checkOwner(generation)
            val activeStream = legacySession?.let { Wire.text(it, "active_stream_id") } ?: ""
            if (activeStream.isNotBlank()) legacyStream().attach(activeStream)
            else legacyStream().watchRequests()
            emitState("connected")
            return session
        }

        // From here on, events wait in held until the drain below, so the snapshot is emitted
        // first.
        synchronized(eventLock) {
            attaching = true
            held.clear()
        }
        // close_on_disconnect false keeps the host runtime alive across drops, and omit_messages
        // leaves history to the transcript call.
        val resumeArgs = JSONObject()
            .put("profile", session.profile)
            .put("session_id", session.id)
            .put("close_on_disconnect", false)
            .put("source", "gui")
            .put("omit_messages", true)
        try {
            socket().connect()
            val resumed = call("session.resume", resumeArgs)
            checkOwner(generation)
            val runtime = Wire.text(resumed, "session_id")
            // The stored id is taken from session_key, the info block, or the session passed in,
            // in that order.
            val storedSessionId = Wire.text(resumed, "session_key", "stored_session_id")
                .ifBlank { resumed.optJSONObject("info")?.let { Wire.text(it, "stored_session_id") } ?: "" }
                .ifBlank { session.id }
            if (runtime.isBlank()) throw HermesException(0, "The host did not identify its session runtime.")
            if (previousRuntime != null && previousRuntime != runtime) {
                browserController?.invalidate("Browser control stopped because the chat runtime changed.")
            }
            currentRuntimeId = runtime
            // Replay continues from the last delivered seq only when both runtime and gateway
            // epoch are unchanged. Example: same runtime and epoch with sequence 42 asks for
            // events after 42; a new runtime asks from 0.
            if (runtime != lastRuntime || attachedEpoch != replayEpoch) sequence = 0
            val replayArgs = JSONObject()
                .put("session_id", runtime)
                .put("last_seen", sequence)
            val replay = call("session.events.since", replayArgs)
            checkOwner(generation)
            // Needed when the host cut the replay short or its epoch differs from the one last
            // attached.
            val historyRequired = Wire.bool(replay, "truncated") ||
                attachedEpoch?.let { it != Wire.text(replay, "epoch") } == true
            val latest = replay.optInt("latest_seq", 0)
            val replayed = Wire.objects(replay.optJSONArray("events"))
            // Replayed events are tagged _replay and go through deliver, which drops any seq
            // already seen.
            replayed.forEach { event -> deliver(JSONObject(event.toString()).put("_replay", true)) }
            // The host's latest_seq can be ahead of the last replayed event, so sequence jumps to
            // it.
            sequence = maxOf(sequence, latest)
            // Load the transcript through the stored session identity after replay.
            val stored = segment(storedSessionId)
            val transcriptRoute = "/api/sessions/$stored/messages"
            val transcriptQuery = mapOf(
                "profile" to session.profile,
                "order" to "latest",
                "limit" to TRANSCRIPT_PAGE_SIZE.toString(),
                "offset" to "0",
                "include_compacted" to "true",
            )
            // A 404 counts as an empty history; other errors abort the attach.
            val transcript = try {
                (request("GET", transcriptRoute, transcriptQuery) as? JSONObject)?.optJSONArray("messages")
                    ?: throw HermesException(0, "The server returned an unreadable transcript.")
            } catch (error: HermesException) {
                // A missing transcript is treated as empty history.
                if (error.statusCode == 404) JSONArray() else throw error
            }
            checkOwner(generation)
            // Resume again to get the current snapshot, including inflight text.
            val resumedSnapshot = call("session.resume", resumeArgs)
            checkOwner(generation)
            // put adds _history to resumedSnapshot itself, so the emitted payload carries both the
            // snapshot and the transcript.
            val snapshot = resumedSnapshot.put("_history", transcript)
            val info = resumedSnapshot.optJSONObject("info") ?: JSONObject()
            val resumedStoredId = Wire.text(resumedSnapshot, "stored_session_id", "session_key")
                .ifBlank { Wire.text(info, "stored_session_id") }
                .ifBlank { storedSessionId }
            // Host values win; blank ones keep what the caller passed. running is true if either
            // the info or the top level says so.
            val snapshotSession = session.copy(
                id = resumedStoredId,
                title = Wire.text(info, "title").ifBlank { session.title },
                cwd = Wire.text(info, "cwd").ifBlank { session.cwd },
                model = Wire.text(info, "model").ifBlank { session.model },
                running = Wire.bool(info, "running") || Wire.bool(resumedSnapshot, "running"),
            )
            // Read before lastRuntime is overwritten, so only the first attach on this client is
            // marked initial.
            val firstAttachment = lastRuntime == null
            currentSession = snapshotSession
            lastRuntime = runtime
            // Recording the epoch here makes the next attach compare against the epoch this replay
            // used.
            attachedEpoch = replayEpoch
            output.emit(JSONObject()
                .put("type", "session.snapshot")
                .put("session_id", runtime)
                .put("payload", snapshot)
                .put("initial_attach", firstAttachment))
            // Emitted after the snapshot so the reload applies to the newly attached session.
            if (historyRequired) {
                output.emit(JSONObject()
                    .put("type", "history.reload")
                    .put("session_id", runtime))
            }
            // Drain the events held during attach under the delivery mutex.
            deliveryMutex.withLock {
                val pending: List<JSONObject>
                // attaching is cleared while deliveryMutex is held, so receiveOrdered queues
                // behind the drain and no new event overtakes a held one.
                synchronized(eventLock) {
                    attaching = false
                    pending = held.toList()
                    held.clear()
                }
                // The inflight assistant text from the second resume may already contain deltas
                // that arrived while attaching.
                val snapshotAssistant = resumedSnapshot.optJSONObject("inflight")?.let { Wire.text(it, "assistant") }
                val covered = snapshotCoveredDeltas(
                    pending, replayed, snapshotAssistant.orEmpty(), sequence
                )
                // Covered deltas are retagged message.snapshot.covered rather than dropped, which
                // still advances sequence and keeps the gap check intact.
                pending.forEach { event ->
                    when {
                        // With attaching now false, method events are handled normally and
                        // filtered by runtime.
                        event.has("method") -> receiveUnlocked(event)
                        event.optInt("seq", 0) in covered -> {
                            deliver(JSONObject(event.toString())
                                .put("type", "message.snapshot.covered"))
                        }
                        else -> deliver(event)
                    }
                }
            }
            emitState("connected")
            snapshotSession
        } catch (error: Throwable) {
            synchronized(eventLock) {
                attaching = false
                held.clear()
            }
            throw error
        }
    }

    // Fails once the client or the conversation generation has moved on.
    private fun checkOwner(generation: Int) {
        // Both the retired flag and the generation are checked; either throws
        // CancellationException.
        checkCurrent()
        if (generation != conversationGeneration.get()) {
            throw CancellationException("This session is no longer open.")
        }
    }

    suspend fun send(text: String): String {
        // A blank prompt fails as IllegalArgumentException, not HermesException.
        if (text.isBlank()) throw IllegalArgumentException("Write a message first.")
        // Both paths need an open session; the direct path also needs a runtime id.
        val session = currentSession ?: throw HermesException(0, "Open a session first.")
        if (!isLegacy) {
            // queued true is sent with every prompt. The gateway replies streaming or queued, or
            // sets voice_stopped.
            val submitted = call(
                "prompt.submit",
                JSONObject().put("session_id", requireRuntime()).put("text", text).put("queued", true)
            )
            if (Wire.bool(submitted, "voice_stopped")) return "voice_stopped"
            // Only an affirmative status confirming the turn reached the host
            // is accepted; anything else is treated as an unknown outcome.
            val status = Wire.text(submitted, "status")
            return when (status) {
                "streaming", "queued" -> status
                else -> throw HermesException(
                    0,
                    "The host did not confirm the prompt's outcome. " +
                        "Reconnect to recover it before sending again."
                )
            }
        } else {
            val response = request(
                "POST",
                "/api/chat/start",
                body = JSONObject()
                    .put("session_id", session.id)
                    .put("message", text)
                    .put("profile", session.profile)
            ) as? JSONObject
            // The legacy host must open a stream for the reply; the stream object is then attached
            // to it.
            val streamId = response?.let { Wire.text(it, "stream_id") } ?: ""
            if (streamId.isBlank()) throw HermesException(0, "The host did not open a response stream.")
            legacyStream().attach(streamId)
            return "streaming"
        }
    }

    suspend fun stop() {
        if (isLegacy) {
            // On legacy hosts, with no stream open, there is nothing to cancel and the call
            // returns quietly.
            val streamId = sse?.streamId ?: return
            request("GET", "/api/chat/cancel", query = mapOf("stream_id" to streamId))
            return
        }
        call("session.interrupt", JSONObject().put("session_id", requireRuntime()))
    }

    suspend fun steer(text: String) {
        // A blank text throws IllegalArgumentException before any call.
        require(text.isNotBlank())
        if (!isLegacy) {
            val reply = call(
                "session.steer",
                JSONObject().put("session_id", requireRuntime()).put("text", text)
            )
            if (Wire.text(reply, "status") != "queued") {
                throw HermesException(0, "The host did not accept this guidance. Your draft is saved.")
            }
            return
        }
        val reply = request(
            "POST",
            "/api/chat/steer",
            body = JSONObject()
                .put("session_id", currentSession?.id ?: "")
                .put("text", text)
        ) as? JSONObject
        // A legacy reply passes if it is accepted, or if the host queued the guidance as a gateway
        // fallback.
        if (reply == null ||
            !Wire.bool(reply, "accepted") && Wire.text(reply, "fallback") != "gateway_steer_queued"
        ) {
            throw HermesException(0, "This turn can no longer receive guidance. Your draft is saved.")
        }
    }

    @Throws(HermesException::class, JSONException::class)
    suspend fun transcribe(
        bytes: ByteArray,
        mimeType: String = "audio/m4a",
        profile: String = currentSession?.profile ?: "default",
        filename: String = "recording.m4a"
    ): String {
        // 26214400 bytes is 25 × 1024 × 1024; empty or larger recordings throw
        // IllegalArgumentException.
        require(bytes.isNotEmpty() && bytes.size <= 26214400) { "Use an audio recording of up to 25 MB." }
        signIn()
        val reply: JSONObject? = if (!isLegacy) {
            // The runtime expects the recording inline as a data URL.
            val dataUrl = withContext(Dispatchers.Default) {
                "data:$mimeType;base64," + Base64.getEncoder().encodeToString(bytes)
            }
            // Direct hosts get a 180-second timeout for transcription.
            request(
                "POST",
                "/api/audio/transcribe",
                mapOf("profile" to profile),
                JSONObject().put("data_url", dataUrl).put("mime_type", mimeType),
                180L
            ) as? JSONObject
        } else {
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", filename, bytes.toRequestBody(mimeType.toMediaType()))
                .build()
            // The legacy multipart request is built without page or bearer token and bypasses
            // request(), so it gets no 401 retry.
            val request = transport.request("POST", "/api/transcribe", emptyMap(), null, null, null)
                .newBuilder()
                .post(body)
                .build()
            withContext(Dispatchers.IO) {
                transport.execute(request, timeoutSeconds = 180L).accepted()
            } as? JSONObject
        }
        checkCurrent()
        // Success needs a transcript field and an ok that is absent or true.
        if (reply != null && reply.has("transcript") && (!reply.has("ok") || Wire.bool(reply, "ok"))) {
            return Wire.text(reply, "transcript")
        }
        // The host's detail, or else its error, becomes the message; without either a generic
        // message is used.
        val detail = reply?.let { Wire.text(it, "detail", "error") } ?: ""
        throw HermesException(0, detail.ifBlank { "The host could not transcribe this recording." })
    }

    suspend fun answer(requestId: String, choice: String) {
        // Any other choice throws IllegalArgumentException before contacting the host.
        require(choice in listOf("once", "session", "always", "deny"))
        if (isLegacy) {
            // The legacy body names the stored session; the gateway call below names the runtime.
            request(
                "POST",
                "/api/approval/respond",
                body = JSONObject()
                    .put("session_id", currentSession?.id)
                    .put("approval_id", requestId)
                    .put("choice", choice)
            )
            return
        }
        call(
            "approval.respond",
            JSONObject().put("session_id", requireRuntime()).put("request_id", requestId).put("choice", choice)
        )
    }

    suspend fun answerQuestion(requestId: String, answer: String?, questionId: String?): QuestionAnswerReceipt {
        if (isLegacy) {
            request(
                "POST", "/api/clarify/respond",
                body = JSONObject()
                    .put("session_id", currentSession?.id)
                    .put("clarify_id", requestId)
                    .put("response", answer ?: ""),
            )
            // Legacy hosts give no status back, so the question is reported as closed.
            return QuestionAnswerReceipt(true)
        }
        // With a question id, the answer is locked for one question of a multi-question request;
        // without one, the whole request is answered.
        val response = if (questionId != null) {
            call(
                "clarify.lock",
                JSONObject()
                    .put("request_id", requestId)
                    .put("question_id", questionId)
                    .put("answer", answer ?: JSONObject.NULL),
            )
        } else {
            call(
                "request.answer",
                JSONObject()
                    .put("id", requestId)
                    .put("result", JSONObject().put("answer", answer ?: JSONObject.NULL)),
            )
        }
        val status = Wire.text(response, "status")
        // expired counts as an answer, since the question is closed either way.
        if (status !in setOf("ok", "expired")) {
            throw HermesException(
                0,
                "The host did not confirm this answer. Reconnect to check whether the question is still open.",
            )
        }
        // A locked answer only closes the question once no other questions remain open.
        val closed = status == "expired" || questionId == null ||
            response.optJSONArray("remaining")?.length() == 0
        return QuestionAnswerReceipt(closed)
    }

    suspend fun answerSecret(requestId: String, value: String) {
        // Goes only through the gateway, so call() rejects it on legacy hosts.
        call(
            "request.answer",
            JSONObject().put("id", requestId).put("result", JSONObject().put("value", value)),
        )
    }

    suspend fun updateSession(session: Session, field: String, value: Any) {
        // Any other field throws IllegalArgumentException.
        require(field in setOf("title", "pinned", "archived", "unread"))
        if (isLegacy) {
            // Legacy hosts have one endpoint per field and no read marks, so unread throws.
            val action = when (field) {
                "title" -> "rename"
                "pinned" -> "pin"
                "archived" -> "archive"
                else -> throw HermesException(0, "Read marks require a Hermes host.")
            }
            request(
                "POST", "/api/session/$action",
                body = JSONObject().put("session_id", session.id).put(field, value),
            )
            return
        }
        val body = JSONObject().put("profile", session.profile).put(field, value)
        try {
            // The snapshot gives the runtime revision the patch expects, and a fresh request id is
            // sent with it.
            val snapshot = request(
                "GET", "/api/sessions/${segment(session.id)}/mutation-snapshot",
                mapOf("profile" to session.profile),
            ) as? JSONObject
            if (snapshot != null) {
                body.put("request_id", UUID.randomUUID().toString())
                    .put("expected_revision", snapshot.optLong("runtime_revision", 0L))
            }
        } catch (e: HermesException) {
            // Hosts without the snapshot endpoint answer 404; the patch then goes without a revision.
            if (e.statusCode != 404) throw e
        }
        // The patch goes out either way; it carries a revision only when a snapshot was read.
        request("PATCH", "/api/sessions/${segment(session.id)}", body = body)
    }

    @Throws(JSONException::class)
    suspend fun updateSession(session: Session, changes: JSONObject) {
        // Requires at least one key, and only the four supported fields.
        require(
            changes.length() > 0 &&
                changes.keys().asSequence().all { it in setOf("title", "pinned", "archived", "unread") }
        )
        // Each key is sent as its own update, so a failure partway leaves earlier keys applied.
        for (key in changes.keys()) {
            updateSession(session, key, changes.get(key))
        }
    }

    suspend fun deleteSession(session: Session) {
        if (isLegacy) {
            request("POST", "/api/session/delete", body = JSONObject().put("session_id", session.id))
            return
        }
        // Deleting the open conversation first closes its runtime and clears the local attachment,
        // so events for it are no longer delivered.
        if (currentSession?.id == session.id && currentRuntimeId != null) {
            if (currentSession?.running == true) {
                // A running turn blocks deletion before anything is closed.
                throw HermesException(4023, "Stop this session before deleting it.")
            }
            browserController?.invalidate("Browser control stopped because the chat was closed.")
            call("session.close", JSONObject().put("session_id", requireRuntime()))
            currentRuntimeId = null
            currentSession = null
            active = false
        }
        // The delete names the stored session and profile, not a runtime.
        call("session.delete", JSONObject().put("session_id", session.id).put("profile", session.profile))
    }

    /** Branches [session] on the host, optionally naming the branch and limiting how many messages it keeps. */
    suspend fun forkSession(session: Session, name: String?, count: Int?): Session {
        if (isLegacy) {
            val body = JSONObject().put("session_id", session.id)
            if (!name.isNullOrBlank()) body.put("title", name)
            if (count != null) body.put("keep_count", count)
            val reply = request("POST", "/api/session/branch", body = body) as? JSONObject
            // Legacy branch replies may wrap the session or return it directly.
            val branch = reply?.optJSONObject("session") ?: reply
            return branch?.let { Wire.session(it, session.profile) }
                ?: throw HermesException(0, "The host did not identify the branch.")
        }
        // Reuse the open runtime when the session is already current; otherwise resume it first.
        val current = currentSession
        // A current session reuses its runtime, and requireRuntime throws while reconnecting. Any
        // other session is resumed just for branching, without changing currentRuntimeId.
        val runtime = if (current?.id == session.id) {
            requireRuntime()
        } else {
            val opened = call("session.resume", JSONObject()
                .put("session_id", session.id).put("profile", session.profile)
                .put("source", "gui").put("close_on_disconnect", false).put("omit_messages", true))
            Wire.text(opened, "session_id").also {
                if (it.isBlank()) throw HermesException(0, "The session could not be opened for branching.")
            }
        }
        val params = JSONObject().put("session_id", runtime)
        if (!name.isNullOrBlank()) params.put("name", name)
        if (count != null) params.put("count", count)
        val reply = call("session.branch", params)
        val info = reply.optJSONObject("info") ?: JSONObject()
        // The branch id is the stored id or session key, else the stored id in the info block.
        val key = Wire.text(reply, "stored_session_id", "session_key").ifBlank { Wire.text(info, "stored_session_id") }
        if (key.isBlank()) throw HermesException(0, "The host did not identify the branch.")
        val title = Wire.text(reply, "title")
        // The branch starts from the original's fields with a new id, unpinned, unarchived and
        // idle; its title falls back to the requested name, then to the original title.
        return session.copy(
            id = key,
            title = title.ifBlank { name ?: session.title },
            messageCount = reply.optInt("message_count", session.messageCount),
            pinned = false,
            archived = false,
            running = false,
        )
    }

    /** Copies the full saved session as an independent session; only legacy hosts support this. */
    suspend fun duplicateSession(session: Session): Session {
        signIn()
        // Direct hosts only branch, so copying is refused with a pointer to Fork.
        if (!isLegacy) {
            throw HermesException(0, "Independent copies are unavailable on this Hermes host. Use Fork to create a branch.")
        }
        val body = JSONObject().put("session_id", session.id)
        val reply = request("POST", "/api/session/duplicate", body = body) as? JSONObject
        return reply?.optJSONObject("session")?.let { Wire.session(it, session.profile) }
            ?: throw HermesException(0, "The host did not identify the copied session.")
    }

    /**
     * Attaches a file to the current conversation. Images are uploaded and
     * referenced for the vision tool; other files are attached by reference.
     * Legacy hosts receive the file as a multipart upload.
     */
    suspend fun uploadAttachment(
        name: String,
        bytes: ByteArray,
        mime: String,
        profile: String = currentSession?.profile ?: "default",
    ): String {
        // Same 25 × 1024 × 1024 byte cap as recordings; empty files throw too.
        require(bytes.size <= 26214400) { "Attachments must be 25 MB or smaller." }
        require(bytes.isNotEmpty()) { "This attachment is empty." }
        signIn()
        // Keeps only the final name after either slash kind: "C:\\tmp\\a.png" gives a.png, and a
        // name ending in a separator gives attachment.
        val simple = name.substringAfterLast('/').substringAfterLast('\\').ifBlank { "attachment" }

        if (!isLegacy) {
            if (mime.startsWith("image/")) {
                val dataUrl = withContext(Dispatchers.Default) {
                    "data:$mime;base64," + Base64.getEncoder().encodeToString(bytes)
                }
                val data = request(
                    "POST",
                    "/api/chat/image-upload",
                    mapOf("profile" to profile),
                    JSONObject().put("filename", simple).put("data_url", dataUrl),
                ) as? JSONObject
                val path = data?.let { Wire.text(it, "path") }.orEmpty()
                // The path is placed inside a bracketed line of the returned text, so a line break
                // or NUL would split or corrupt that line.
                if (path.isBlank() || path.any { ch -> ch == '\n' || ch == '\r' || ch == '\u0000' }) {
                    throw HermesException(0, "The server returned an invalid image reference.")
                }
                // An instruction line naming the image, plus the reference the agent passes to the vision tool.
                return "[The user attached an image: $simple]\n[Examine it with the vision_analyze tool using image_url: $path]"
            }
            // A random UUID prefix keeps two files with the same name apart on the runtime.
            return upload("${UUID.randomUUID()}-$simple", mime, bytes)
        }

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Legacy uploads name the open session, and fail when none is open.
        val sessionId = currentSession?.id ?: throw HermesException(0, "Open a session first.")
        val form = builder.addFormDataPart("session_id", sessionId)
            .addFormDataPart("file", simple, bytes.toRequestBody(mime.toMediaType()))
            .build()
        // Like legacy transcription, this multipart request carries no token and gets no 401
        // retry.
        val prepared = transport.request("POST", "/api/upload", emptyMap(), null, null, null)
            .newBuilder().post(form).build()
        val body = withContext(Dispatchers.IO) {
            transport.execute(prepared).accepted()
        } as? JSONObject
        checkCurrent()
        val savedPath = body?.let { Wire.text(it, "path") }.orEmpty()
        if (savedPath.isBlank()) throw HermesException(0, "The server did not identify the uploaded file.")
        // The saved path is returned behind an @file: prefix.
        return "@file:$savedPath"
    }

    /**
     * Attaches a file to the open runtime session by data URL and returns the
     * reference the server assigned, or [name] when none was returned.
     */
    @Throws(HermesException::class, JSONException::class)
    suspend fun upload(name: String, mimeType: String, bytes: ByteArray): String {
        require(bytes.size <= 26214400) { "Attachments must be 25 MB or smaller." }
        if (isLegacy) throw HermesException(0, "File attachments currently require a direct Hermes host.")
        val runtimeId = requireRuntime()
        // The runtime and generation are captured before encoding, which can take a while for
        // large files.
        val generation = conversationGeneration.get()
        val dataUrl = withContext(Dispatchers.Default) {
            "data:$mimeType;base64," + Base64.getEncoder().encodeToString(bytes)
        }
        // The conversation may have changed while the data URL was being built.
        if (generation != conversationGeneration.get() || runtimeId != currentRuntimeId) {
            // Attaching to a runtime that is no longer current would put the file in the wrong
            // conversation.
            throw CancellationException("This attachment's session is no longer open.")
        }
        val params = JSONObject().put("session_id", runtimeId).put("name", name).put("data_url", dataUrl)
        val reply = call("file.attach", params)
        // If the reply yields blank text, the name passed in is used as the reference.
        return Wire.text(reply, "ref_text", "ref_path", "path", "text", "reference").ifBlank { name }
    }

    /**
     * A blank or missing runtime means the chat is reconnecting or was never attached.
     */
    private fun requireRuntime(): String = currentRuntimeId?.takeIf { it.isNotBlank() } ?: throw HermesException(0, "The session is reconnecting. Try again once it is connected.")

    suspend fun download(path: String, profile: String, limit: Long, sessionId: String? = null): ByteArray {
        signIn()
        val query = mutableMapOf("path" to path, "profile" to profile)
        sessionId?.let { query["session_id"] = it }
        // Built with both tokens directly rather than through request(), so a 401 here gets no
        // retry. A session id is added only when given.
        val request = transport.request("GET", if (isLegacy) "/api/file/raw" else "/api/fs/download", query, null, pageToken, accessToken)
        // transport.bytes receives the caller's limit for the download.
        val bytes = withContext(Dispatchers.IO) { transport.bytes(request, limit) }
        checkCurrent()
        return bytes
    }
    /**
     * Built once and reused. It fetches through request(), which retries on 401, and builds its
     * own stream requests without tokens. Its events enter through receive.
     */
    private fun legacyStream() = sse ?: LegacyStream(
        transport, scope,
        { method, path, query -> request(method, path, query) },
        { path, query -> transport.request("GET", path, query, null, null, null) },
        { currentSession?.id },
        { receive(it) },
        { disconnected(it) }
    ).also { sse = it }
    /**
     * trySend on the unlimited channel does not suspend. Events are dropped once the client is
     * retired.
     */
    private fun receive(event: JSONObject) { if (!retired) incoming.trySend(event) }
    /**
     * Holding deliveryMutex for each event keeps stream events from interleaving with the drain in
     * attach.
     */
    private suspend fun receiveOrdered(event: JSONObject) = deliveryMutex.withLock { receiveUnlocked(event) }
    private suspend fun receiveUnlocked(event: JSONObject) {
        if (retired) return
        if (event.has("method")) {
            val params = event.optJSONObject("params") ?: JSONObject()
            // Method events name their session in params, or in params.owner when params has none.
            val eventSession = Wire.text(params, "session_id").ifBlank { params.optJSONObject("owner")?.let { Wire.text(it, "session_id") }.orEmpty() }
            // While attaching, method events are parked up to 1024; beyond that they are dropped
            // with no marker.
            val holding = synchronized(eventLock) { if (attaching) { if (held.size < 1024) held.add(event); true } else false }
            if (holding) return
            // Only events of the current runtime session reach the output.
            if (eventSession.isNotBlank() && eventSession == currentRuntimeId) output.emit(event)
            return
        }
        val holding = synchronized(eventLock) {
            if (attaching) {
                // The 1025th held event is replaced by one history.reload marker; after that the
                // size is 1025 and later events are dropped.
                if (held.size < 1024) held.add(event) else if (held.size == 1024) held.add(JSONObject().put("type", "history.reload"))
                true
            } else false
        }
        if (!holding) deliver(event)
    }
    private suspend fun deliver(event: JSONObject) {
        checkCurrent()
        val eventSession = Wire.text(event, "session_id")
        // Events tagged with another runtime are dropped; untagged events, or any event while no
        // runtime is set, pass through.
        if (eventSession.isNotBlank() && currentRuntimeId != null && eventSession != currentRuntimeId) return
        val id = event.optInt("seq", 0)
        if (id > 0) {
            val gap = synchronized(eventLock) {
                // This return leaves deliver, dropping duplicates. Example: sequence 10 and seq 12
                // is a gap, sets sequence to 12 and still emits the event; a seq of 10 is dropped.
                // While sequence is 0, no gap is reported.
                if (id <= sequence) return
                (sequence > 0 && id != sequence + 1).also { sequence = id }
            }
            // A gap in the sequence numbers asks for a full history reload.
            if (gap) output.emit(JSONObject().put("type", "history.reload").put("session_id", eventSession))
        }
        // session.info updates the current session's identity and details. running takes the
        // payload value, so it turns false when the field is absent.
        if (Wire.text(event, "type") == "session.info") {
            val payload = event.optJSONObject("payload") ?: JSONObject()
            currentSession = currentSession?.let { current ->
                current.copy(
                    id = Wire.text(payload, "stored_session_id").ifBlank { current.id },
                    title = Wire.text(payload, "title").ifBlank { current.title },
                    cwd = Wire.text(payload, "cwd").ifBlank { current.cwd },
                    model = Wire.text(payload, "model").ifBlank { current.model },
                    running = Wire.bool(payload, "running")
                )
            }
        }
        output.emit(event)
    }

    private fun disconnected(error: Throwable) {
        // After close(), failures are ignored.
        if (retired) return
        browserController?.invalidate("Browser control stopped because the connection was lost. Enable it again after reconnecting.")
        // Clearing the runtime makes requireRuntime fail until a reconnect attaches again.
        currentRuntimeId = null
        scope.launch {
            // The state is emitted from the scope because this callback is not a suspending
            // function.
            emitState(if (active) "reconnecting" else "disconnected", error.message)
        }
        // Reconnects only for an active conversation, one loop at a time, and never after the host
        // rejected the credentials.
        if (!active) return
        if (reconnectJob?.isActive == true) return
        if (rejected) return
        reconnectJob = scope.launch {
            var attempt = 0
            // Stops when cancelled, when the conversation is no longer active, or once the client
            // is retired.
            while (isActive && active && !retired) {
                // Exponential backoff: 1s, 2s, 4s, 8s, then capped at 15s.
                delay(minOf(15_000L, 1_000L shl minOf(attempt, 4)))
                try {
                    // Nothing to reattach once the session was detached.
                    val session = currentSession ?: return@launch
                    attach(session)
                    return@launch
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // Client and authentication errors will not resolve by retrying.
                    if (e is HermesException && e.statusCode in listOf(400, 401, 403)) {
                        emitState("disconnected", e.message)
                        return@launch
                    }
                    // Only other failures lengthen the next wait.
                    attempt++
                    emitState("reconnecting", e.message)
                }
            }
        }
    }

    private suspend fun emitState(state: String, message: String? = null) {
        // The message is added only when given, so state changes without a cause carry just the
        // state.
        val payload = JSONObject().put("state", state)
        if (message != null) {
            payload.put("message", message)
        }
        output.emit(JSONObject().put("type", "connection.state").put("payload", payload))
    }

    /**
     * Keeps currentSession and lastRuntime so resume() can reattach later. The generation bump
     * makes any in-flight attach fail at its next ownership check.
     */
    fun suspendConnection() {
        browserController?.invalidate("Browser control stopped because the connection was suspended.")
        conversationGeneration.incrementAndGet()
        active = false
        reconnectJob?.cancel()
        gateway?.disconnect()
        sse?.close()
        currentRuntimeId = null
    }

    /**
     * Same as suspendConnection.
     */
    fun disconnectForBackground() {
        suspendConnection()
    }

    /**
     * Forgets the conversation entirely, including lastRuntime and sequence, so the next attach
     * starts a fresh replay; the gateway stays connected.
     */
    fun detachSession() {
        browserController?.invalidate("Browser control stopped because the chat was closed.")
        conversationGeneration.incrementAndGet()
        active = false
        reconnectJob?.cancel()
        reconnectJob = null
        sse?.close()
        currentSession = null
        currentRuntimeId = null
        lastRuntime = null
        sequence = 0
        synchronized(eventLock) {
            attaching = false
            held.clear()
        }
    }

    suspend fun resume(): Session? {
        val session = currentSession
        // With no session, this only reconnects and signs in, and returns null.
        if (session == null) {
            connect()
            return null
        }
        return attach(session)
    }

    /**
     * Runs once. retired is set before the scope is cancelled, so calls still in flight fail at
     * their next checkCurrent instead of using a closed transport.
     */
    fun close() {
        if (retired) return
        browserController?.invalidate("Browser control stopped because the server connection was closed.")
        retired = true
        conversationGeneration.incrementAndGet()
        active = false
        gateway?.disconnect()
        sse?.close()
        scope.cancel()
        transport.close()
    }

    companion object {
        /**
         * Page size for both transcript routes; a direct page this full signals that older
         * messages may exist.
         */
        private const val TRANSCRIPT_PAGE_SIZE = 100

        // Returns the sequence numbers of held deltas whose text, appended to the
        // deltas replayed since the latest message start, is already covered by
        // the end of the reply.
        internal fun snapshotCoveredDeltas(
            held: List<JSONObject>,
            replayed: List<JSONObject>,
            reply: String,
            after: Int,
        ): Set<Int> {
            // Finds the latest message.start; with none, indexOfLast gives -1 and every replayed
            // delta counts toward the starting text.
            val start = replayed.indexOfLast { Wire.text(it, "type") == "message.start" }
            var text = replayed.drop(start + 1)
                .filter { Wire.text(it, "type") == "message.delta" }
                .joinToString("") { event ->
                    event.optJSONObject("payload")?.let { Wire.text(it, "text") } ?: ""
                }
            // Example: replayed text "He", reply "Hello", held deltas after 10: 11 "ll", 12 "o",
            // 13 "!". At 11, "Hell" is not a suffix; at 12, "Hello" is, giving {11, 12}; at 13,
            // "Hello!" is longer than the reply and {11, 12} is returned.
            val covered = mutableListOf<Int>()
            var result = emptySet<Int>()
            var last = after
            for (event in held) {
                val seq = event.optInt("seq", 0)
                // Events at or below the replayed sequence were already delivered and are skipped.
                if (seq <= last) continue
                // A new message starts a new reply that the snapshot text cannot cover.
                if (Wire.text(event, "type") == "message.start") break
                if (Wire.text(event, "type") == "message.delta") {
                    val delta = event.optJSONObject("payload")?.let { Wire.text(it, "text") } ?: ""
                    if (delta.isNotEmpty()) {
                        text += delta
                        // Accumulated text longer than the reply can no longer be covered, so the
                        // last confirmed set is returned.
                        if (text.length > reply.length) return result
                        covered.add(seq)
                        // The result changes only when the joined text ends the reply, so it is
                        // always a leading run of the held deltas.
                        if (reply.endsWith(text)) {
                            result = covered.toSet()
                        }
                    }
                }
                // Non-delta events after the sequence move last too, so a later duplicate of them
                // is still skipped.
                last = seq
            }
            return result
        }

        fun segment(value: String): String {
            // Identifiers go into URL paths unencoded, so only letters, digits, underscore and
            // hyphen pass. A value like "a/b" throws IllegalArgumentException.
            require(value.isNotBlank() && value.all { it.isLetterOrDigit() || it == '_' || it == '-' }) {
                "The server returned an invalid identifier."
            }
            return value
        }
    }
}
