package com.obletec.hermex.data

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class HermesClient {
    private val transport = HttpTransport()
    private var active = false
    @Volatile private var currentSession: Session? = null
    @Volatile private var currentRuntimeId: String? = null
    @Volatile internal var browserController: BrowserController? = null
    private var lastRuntime: String? = null
    private var sequence = 0
    private var replayEpoch: String? = null
    private var attachedEpoch: String? = null
    private var attaching = false
    private val output = MutableSharedFlow<JSONObject>()
    private val conversationGeneration = AtomicInteger()
    private val eventLock = Any()
    private val held = ArrayList<JSONObject>()

    private val attachMutex = Mutex()
    private val deliveryMutex = Mutex()

    suspend fun attach(session: Session): Session = attachMutex.withLock {
        // Stops this attach once a newer one has taken over the conversation.
        fun checkOwner(generation: Int) {
            if (conversationGeneration.get() != generation) throw CancellationException()
        }

        checkCurrent()
        val previousRuntime = currentRuntimeId
        val sameSession = previousRuntime != null &&
            currentSession?.id == session.id &&
            currentSession?.profile == session.profile
        if (!sameSession) {
            browserController?.invalidate("Browser control stopped because the chat connection changed.")
        }
        // Each attach takes a new generation, so an older attach still waiting on the network
        // fails its next checkOwner instead of overwriting state.
        val generation = conversationGeneration.incrementAndGet()
        active = true
        currentSession = session
        signIn()
        checkOwner(generation)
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

        // Clearing held here drops events left from an earlier attach. From this point until the
        // drain below, attaching stays true, and the catch block resets both if any step fails.
        synchronized(eventLock) {
            attaching = true
            held.clear()
        }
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
            val storedSessionID = Wire.text(resumed, "session_key", "stored_session_id")
                .ifBlank { resumed.optJSONObject("info")?.let { Wire.text(it, "stored_session_id") } ?: "" }
                .ifBlank { session.id }
            if (runtime.isBlank()) throw HermesException(0, "The host did not identify its session runtime.")
            // Browser control is invalidated only when a previous runtime existed and differs from
            // the new one.
            if (previousRuntime != null && previousRuntime != runtime) {
                browserController?.invalidate("Browser control stopped because the chat runtime changed.")
            }
            currentRuntimeId = runtime
            // A new runtime or a changed epoch makes earlier sequence numbers meaningless, so
            // replay restarts from zero.
            if (runtime != lastRuntime || attachedEpoch != replayEpoch) sequence = 0
            val replayArgs = JSONObject()
                .put("session_id", runtime)
                .put("last_seen", sequence)
            val replay = call("session.events.since", replayArgs)
            checkOwner(generation)
            // A truncated replay or an epoch differing from the one last attached means some
            // events were lost, so a history reload is emitted after the snapshot.
            val historyRequired = Wire.bool(replay, "truncated") ||
                attachedEpoch?.let { it != Wire.text(replay, "epoch") } == true
            val latest = replay.optInt("latest_seq", 0)
            val replayed = Wire.objects(replay.optJSONArray("events"))
            // Each event is copied before being tagged with _replay, so the objects in replayed
            // stay unmodified for snapshotCoveredDeltas.
            replayed.forEach { event -> deliver(JSONObject(event.toString()).put("_replay", true)) }
            // maxOf keeps sequence from moving backwards when latest_seq is missing and reads as
            // 0.
            sequence = maxOf(sequence, latest)
            // Load the transcript through the stored session identity after replay.
            val stored = Companion.segment(storedSessionID)
            val transcriptRoute = "/api/sessions/$stored/messages"
            val transcriptQuery = mapOf(
                "profile" to session.profile,
                "order" to "latest",
                "limit" to "100",
                "offset" to "0",
                "include_compacted" to "true",
            )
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
            // put returns the same object, so resumedSnapshot itself now carries _history.
            val snapshot = resumedSnapshot.put("_history", transcript)
            val info = resumedSnapshot.optJSONObject("info") ?: JSONObject()
            val resumedStoredId = Wire.text(resumedSnapshot, "stored_session_id", "session_key")
                .ifBlank { Wire.text(info, "stored_session_id") }
                .ifBlank { storedSessionID }
            val snapshotSession = session.copy(
                id = resumedStoredId,
                title = Wire.text(info, "title").ifBlank { session.title },
                cwd = Wire.text(info, "cwd").ifBlank { session.cwd },
                model = Wire.text(info, "model").ifBlank { session.model },
                isStreaming = Wire.bool(info, "running") || Wire.bool(resumedSnapshot, "running"),
            )
            // This must be read before lastRuntime is overwritten two lines below.
            val firstAttachment = lastRuntime == null
            currentSession = snapshotSession
            lastRuntime = runtime
            attachedEpoch = replayEpoch
            output.emit(JSONObject()
                .put("type", "session.snapshot")
                .put("session_id", runtime)
                .put("payload", snapshot)
                .put("initial_attach", firstAttachment))
            if (historyRequired) {
                output.emit(JSONObject()
                    .put("type", "history.reload")
                    .put("session_id", runtime))
            }
            // Drain the events held during attach under the delivery mutex.
            deliveryMutex.withLock {
                val pending: List<JSONObject>
                // Clearing attaching and copying held happen under eventLock in one step, so no
                // event can land in held after the copy is taken.
                synchronized(eventLock) {
                    attaching = false
                    pending = held.toList()
                    held.clear()
                }
                val snapshotAssistant = resumedSnapshot.optJSONObject("inflight")?.let { Wire.text(it, "assistant") }
                val covered = Companion.snapshotCoveredDeltas(
                    pending, replayed, snapshotAssistant.orEmpty(), sequence
                )
                pending.forEach { event ->
                    when {
                        event.has("method") -> receiveUnlocked(event)
                        // Deltas whose text the snapshot already holds are re-tagged rather than
                        // dropped. For example, a pending delta with seq 42 that is in covered is
                        // delivered as message.snapshot.covered.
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

}
