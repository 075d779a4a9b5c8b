package com.obletec.hermex.data

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class HermesClient(
    val server: ServerConfig
) {
    private var accessToken: String? = null
    private var active = false
    private var attachedEpoch: String? = null
    private var attaching = false
    private var authEpoch = 0

    @Volatile
    private var browserController: BrowserController? = null

    @Volatile
    var currentRuntimeId: String? = null
        private set

    @Volatile
    var currentSession: Session? = null
        private set

    private var gateway: GatewayTransport? = null
    private var lastRuntime: String? = null

    var onBrowserCredentialChanged: ((BrowserCredential) -> Unit)? = null

    private var pageToken: String? = null
    private var reconnectJob: Job? = null

    @Volatile
    private var rejected = false

    private var replayEpoch: String? = null

    @Volatile
    private var retired = false

    private var sequence = 0

    @Volatile
    var serverInfo: ServerInfo? = null
        private set

    @Volatile
    private var signedIn = false

    private var sse: LegacyStream? = null

    private val transport = HttpTransport(server)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val authMutex = Mutex()
    private val profileMutex = Mutex()
    private val attachMutex = Mutex()
    private val output = MutableSharedFlow<JSONObject>(extraBufferCapacity = 1024)
    /**
     * Unlimited, so senders never suspend.
     */
    private val incoming = Channel<JSONObject>(Channel.UNLIMITED)

    val events: SharedFlow<JSONObject> = output.asSharedFlow()

    private var oauth: BrowserCredential? = server.oauth
    private var knownInstallId: String? = server.installId
    private val conversationGeneration = AtomicInteger(0)
    private val eventLock = Any()
    private val deliveryMutex = Mutex()
    private val held = ArrayList<JSONObject>()

    init {
        // Incoming events are handed on one at a time, in arrival order.
        scope.launch {
            for (event in incoming) receiveOrdered(event)
        }
    }

    /**
     * Until the server identifies itself, the configured kind decides.
     */
    val isLegacy: Boolean
        get() = serverInfo?.kind == ServerKind.WEBUI || (serverInfo == null && server.kind == ServerKind.WEBUI)

    internal fun browserControllerHost(): BrowserControllerHost = object : BrowserControllerHost {
    }

    private fun checkCurrent() {
        if (retired) {
            throw CancellationException("This server connection has been retired.")
        }
    }

    suspend fun connect(): ServerInfo {
        signIn()
        // Legacy servers are reached without the gateway socket.
        if (!isLegacy) socket().connect()
        checkCurrent()
        return serverInfo ?: throw HermesException(0, "The server did not identify itself.")
    }

    private suspend fun signIn(requiredEpoch: Int? = null) {
        authMutex.withLock {
            checkCurrent()
            // A plain request only needs some successful sign-in; forced retries pass the epoch
            // they failed under.
            if (signedIn && requiredEpoch == null) return
            // Another sign-in has already completed since the caller saw the failure, so its fresh
            // tokens are kept rather than replaced.
            if (signedIn && requiredEpoch != null && requiredEpoch != authEpoch) return
            if (rejected) {
                throw HermesException(401, "Update this server's sign-in before reconnecting.")
            }
            // Cleared first so a thrown failure leaves the client signed out.
            signedIn = false
            // A forced retry drops both tokens so the stale ones are not sent again.
            if (requiredEpoch != null) {
                accessToken = null
                pageToken = null
            }
            val requestedKind = serverInfo?.kind ?: server.kind
            if (requestedKind == ServerKind.WEBUI) {
                signInLegacy()
            } else {
                val status = raw("GET", "/api/status")
                val json = runCatching { status.json() as? JSONObject }.getOrNull()
                when {
                    status.code in 200..299 && json?.has("auth_required") == true -> signInDirect(json)
                    // An AUTO server that answers 404, or answers without `auth_required`, is
                    // treated as legacy.
                    requestedKind == ServerKind.AUTO && (status.code == 404 || status.code in 200..299) -> signInLegacy()
                    status.code in 200..299 -> throw HermesException(
                        0,
                        "This address does not identify a Hermes dashboard. For hermes-webui select the legacy connection type."
                    )
                    else -> throw status.failure()
                }
            }
            // The client may have been retired during the network calls; it must not then be
            // marked signed in.
            checkCurrent()
            signedIn = true
            // Every success bumps the epoch, which lets concurrent retries see that a sign-in
            // already happened.
            authEpoch++
        }
    }
}
