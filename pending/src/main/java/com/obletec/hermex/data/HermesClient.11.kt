package com.obletec.hermex.data

import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

class HermesClient(
    private val transport: HttpTransport,
    private val scope: CoroutineScope,
) {
    @Volatile private var currentRuntimeId: String? = null
    @Volatile private var currentSession: Session? = null
    private var sequence = 0

    private val conversationGeneration = AtomicInteger()

    /**
     * Attaches a file to the current conversation. Images are uploaded and
     * referenced for the vision tool; other files are attached by reference.
     * Legacy hosts receive the file as a multipart upload.
     */
    suspend fun uploadAttachment(
        name: String,
        bytes: ByteArray,
        mime: String,
        profile: String,
    ): String {
        // 26214400 bytes is 25 × 1024 × 1024. The message's "25 MB" means that binary size.
        require(bytes.size <= 26214400) { "Attachments must be 25 MB or smaller." }
        require(bytes.isNotEmpty()) { "This attachment is empty." }
        signIn()
        // Keeps only the last path segment under either separator, so "C:\docs\a.png" becomes
        // "a.png". A blank result falls back to "attachment".
        val simple = name.substringAfterLast('/').substringAfterLast('\\').ifBlank { "attachment" }

        if (!isLegacy) {
            if (mime.startsWith("image/")) {
                // Base64 inflates the payload by 4/3, so a 25 MB file becomes a string of about 33
                // MB. Encoding it runs off the caller's thread.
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
                // The path is placed inside a single bracketed line of the returned text, so a
                // line break or NUL would split or cut that reference.
                if (path.isBlank() || path.any { ch -> ch == '\n' || ch == '\r' || ch == '\u0000' }) {
                    throw HermesException(0, "The server returned an invalid image reference.")
                }
                // An instruction line naming the image, plus the reference the agent passes to the vision tool.
                return "[The user attached an image: $simple]\n[Examine it with the vision_analyze tool using image_url: $path]"
            }
            // The random prefix gives each upload its own name, even when two files share a name.
            return upload("${UUID.randomUUID()}-$simple", mime, bytes)
        }

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        val sessionId = currentSession?.id ?: throw HermesException(0, "Open a session first.")
        val form = builder.addFormDataPart("session_id", sessionId)
            .addFormDataPart("file", simple, bytes.toRequestBody(mime.toMediaType()))
            .build()
        // Starts from the request the transport builds for this path, then replaces its body with
        // the multipart form.
        val prepared = transport.request("POST", "/api/upload", emptyMap(), null, null, null)
            .newBuilder().post(form).build()
        val body = withContext(Dispatchers.IO) {
            transport.execute(prepared).accepted()
        } as? JSONObject
        checkCurrent()
        val savedPath = body?.let { Wire.text(it, "path") }.orEmpty()
        if (savedPath.isBlank()) throw HermesException(0, "The server did not identify the uploaded file.")
        return "@file:$savedPath"
    }

    /**
     * Attaches a file to the open runtime session by data URL and returns the
     * reference the server assigned, or [name] when none was returned.
     */
    @Throws(HermesException::class, JSONException::class)
    suspend fun upload(name: String, mimeType: String, bytes: ByteArray): String {
        // Repeated here because this method can be called directly, not only through
        // uploadAttachment.
        require(bytes.size <= 26214400) { "Attachments must be 25 MB or smaller." }
        if (isLegacy) throw HermesException(0, "File attachments currently require a direct Hermes host.")
        val runtimeId = requireRuntime()
        // Snapshot taken before the slow encoding step, so it can be compared against the current
        // conversation afterwards.
        val generation = conversationGeneration.get()
        val dataUrl = withContext(Dispatchers.Default) {
            "data:$mimeType;base64," + Base64.getEncoder().encodeToString(bytes)
        }
        // The conversation may have changed while the data URL was being built.
        if (generation != conversationGeneration.get() || runtimeId != currentRuntimeId) {
            throw CancellationException("This attachment's session is no longer open.")
        }
        val params = JSONObject().put("session_id", runtimeId).put("name", name).put("data_url", dataUrl)
        val reply = call("file.attach", params)
        return Wire.text(reply, "ref_text", "ref_path", "path", "text", "reference").ifBlank { name }
    }
}
