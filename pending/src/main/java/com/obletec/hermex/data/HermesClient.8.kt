package com.obletec.hermex.data

import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class HermesClient(
    private val baseUrl: String,
    pin: String,
    deviceId: String,
    private val secrets: SecretStore,
    onTrustedRootChanged: (String, String) -> Unit = { _, _ -> }
) {
    private fun buildTransport(
        baseUrl: String,
        pin: String,
        deviceId: String,
        secrets: SecretStore,
        onTrustedRootChanged: (String, String) -> Unit
    ): HttpTransport {
        val endpoint = HostEndpoint(baseUrl)
        // A changed root certificate is accepted only when its fingerprint, after
        // normalizedFingerprint, equals the configured pin; a match is reported with the base URL
        // before it is trusted.
        val trustStore = TofuTrustStore(secrets) { fingerprint ->
            if (fingerprint.normalizedFingerprint() == pin.normalizedFingerprint()) {
                onTrustedRootChanged(baseUrl, fingerprint)
                true
            } else {
                false
            }
        }
        val localNetworkGate =
            LocalNetworkGate(PlatformLocalNetworkPolicy.warnBeforeOnLan) { reason ->
                return@LocalNetworkGate WarnOnceLocalNetworkPrompt(platformLocalNetworkPrompt(), reason)
            }
        return HttpTransport(endpoint, deviceId, trustStore, secrets, localNetworkGate)
    }

    private val transport: HttpTransport =
        buildTransport(baseUrl, pin, deviceId, secrets, onTrustedRootChanged)
    // With SupervisorJob, one failed child does not cancel the other coroutines in this scope.
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val conversationGeneration = AtomicInteger()
    private var sse: LegacyStream? = null

    @Volatile private var currentSession: Session? = null

    // Fails once the client or the conversation generation has moved on.
    private fun checkOwner(generation: Int) {
        checkCurrent()
        if (generation != conversationGeneration.get()) {
            throw CancellationException("This session is no longer open.")
        }
    }

    suspend fun send(text: String): String {
        // Blank text is rejected before any session check or network call.
        if (text.isBlank()) throw IllegalArgumentException("Write a message first.")
        val session = currentSession ?: throw HermesException(0, "Open a session first.")
        if (!isLegacy()) {
            val submitted = call(
                "prompt.submit",
                JSONObject().put("session_id", requireRuntime()).put("text", text).put("queued", true)
            )
            // A stopped voice turn is returned before the status check, so it never counts as an
            // unconfirmed prompt.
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
            // A missing or non-object reply becomes an empty stream id, which is rejected on the
            // next line.
            val streamId = response?.let { Wire.text(it, "stream_id") } ?: ""
            if (streamId.isBlank()) throw HermesException(0, "The host did not open a response stream.")
            legacyStream().attach(streamId)
            return "streaming"
        }
    }

    suspend fun stop() {
        if (isLegacy()) {
            // With no attached stream there is nothing to cancel, so no request is sent.
            val streamId = sse?.streamId ?: return
            request("GET", "/api/chat/cancel", query = mapOf("stream_id" to streamId))
            return
        }
        call("session.interrupt", JSONObject().put("session_id", requireRuntime()))
    }

    suspend fun steer(text: String) {
        require(text.isNotBlank())
        if (!isLegacy()) {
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
        // && binds tighter than ||, so a missing reply fails, and otherwise the guidance counts as
        // accepted if either "accepted" is true or "fallback" says the gateway queued it.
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
        // 26214400 bytes is 25 × 1024 × 1024, the 25 MB in the message; empty recordings are
        // rejected too.
        require(bytes.isNotEmpty() && bytes.size <= 26214400) { "Use an audio recording of up to 25 MB." }
        signIn()
        val reply: JSONObject? = if (!isLegacy()) {
            // The runtime expects the recording inline as a data URL.
            val dataUrl = withContext(Dispatchers.Default) {
                "data:$mimeType;base64," + Base64.getEncoder().encodeToString(bytes)
            }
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
            // The base request comes from the transport, and only its body is replaced with the
            // multipart form.
            val request = transport.request("POST", "/api/transcribe", emptyMap(), null, null, null)
                .newBuilder()
                .post(body)
                .build()
            withContext(Dispatchers.IO) {
                transport.execute(request, timeoutSeconds = 180L).accepted()
            } as? JSONObject
        }
        // Checked again after the upload, which can take up to 180 seconds, before the reply is
        // used.
        checkCurrent()
        // A reply without "ok" is accepted as long as it carries a transcript; an explicit false
        // "ok" is not.
        if (reply != null && reply.has("transcript") && (!reply.has("ok") || Wire.bool(reply, "ok"))) {
            return Wire.text(reply, "transcript")
        }
        val detail = reply?.let { Wire.text(it, "detail", "error") } ?: ""
        throw HermesException(0, detail.ifBlank { "The host could not transcribe this recording." })
    }

    suspend fun answer(requestId: String, choice: String) {
        // Only these four choices are forwarded; anything else fails before a request is made.
        require(choice in listOf("once", "session", "always", "deny"))
        if (isLegacy()) {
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

}
