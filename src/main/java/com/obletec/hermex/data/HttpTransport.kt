/*
 * Wraps one configured server in an OkHttp client with its own cookie jar, and rejects custom
 * headers that clash with the transport's own at construction. Callers build a Request with
 * request(), which resolves a root-relative path against the normalized base address, then run it
 * with execute() for a text reply or bytes() for a file. Both suspend through Call.await() and cap
 * how much body is buffered. Redirects and connection retries are off. After close(), the shared
 * closed flag makes the interceptor fail every later call, and in-flight calls and pooled
 * connections are dropped off the calling thread.
 */
package com.obletec.hermex.data

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** HTTP transport for one server, with its own cookie jar and client. */
internal class HttpTransport(private val server: ServerConfig) {
    val base: HttpUrl = normalizeServerAddress(server.url).toHttpUrl()
    val jar = ServerCookieJar()
    private val closed = AtomicBoolean(false)

    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(Interceptor { chain ->
            if (closed.get()) throw IOException("This connection is closed.")
            chain.proceed(chain.request())
        })
        .cookieJar(jar)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()

    init {
        // Names are compared lower-cased, so "Cookie" and "COOKIE" are both refused, as is any
        // name starting with sec-websocket- in any case.
        val reserved = setOf(
            "cookie", "host", "connection", "content-length",
            "sec-websocket-protocol", "x-hermes-session-token", "x-forwarded-prefix"
        )
        require(server.headers.keys.none {
            val name = it.lowercase(Locale.ROOT)
            name in reserved || it.startsWith("sec-websocket-", ignoreCase = true)
        }) { "A connection header uses a name reserved for the transport." }
        require(server.headers.none {
            it.key.equals("authorization", true) && it.value.trimStart().startsWith("bearer ", true)
        }) { "Bearer authorization belongs to browser sign-in. Use the browser method for this host." }
        // With browser sign-in configured, request() adds its own Authorization header, so no
        // custom one of any kind is allowed alongside it.
        require(server.oauth == null ||
            server.headers.keys.none { it.equals("authorization", true) }) {
            "A custom Authorization header cannot be combined with browser sign-in."
        }
    }

    fun url(path: String, query: Map<String, String> = emptyMap()): HttpUrl {
        // The path must be root-relative with no query or fragment; query values go through
        // addQueryParameter, which encodes them, and encodedPath replaces whatever path the base
        // had.
        require(path.startsWith("/") && !path.startsWith("//") &&
            '?' !in path && '#' !in path) { "A server API path must be relative to its root." }
        return base.newBuilder().encodedPath(path).apply {
            query.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()
    }

    fun request(
        method: String,
        path: String,
        query: Map<String, String>,
        body: Any?,
        token: String?,
        bearer: String?
    ): Request = Request.Builder().url(url(path, query)).apply {
        // header() replaces earlier values of the same name, so the Accept and Authorization set
        // below win over custom headers with those names; empty custom values are skipped.
        server.headers.filterValues(String::isNotEmpty).forEach { (name, value) -> header(name, value) }
        header("Accept", "application/json")
        token?.let { header("X-Hermes-Session-Token", it) }
        bearer?.let { header("Authorization", "Bearer $it") }
        val normalized = method.uppercase(Locale.ROOT)
        // The body is sent as the toString() of whatever object is passed, labelled as UTF-8 JSON.
        val media = body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
        val requestBody = when {
            media != null -> media
            // OkHttp requires a body for POST, PUT and PATCH, so a zero-length one with no media
            // type is supplied when none is given; other methods get no body.
            normalized in listOf("POST", "PUT", "PATCH") ->
                ByteArray(0).toRequestBody(null, 0, 0)
            else -> null
        }
        method(normalized, requestBody)
    }.build()

    suspend fun execute(request: Request, limit: Long = 33_554_432L, timeoutSeconds: Long? = null): HttpReply {
        // A per-call timeout caps the read timeout at 120 seconds: timeoutSeconds = 300 gives read
        // 120 and call 300, while 60 gives 60 for both.
        val timedClient = if (timeoutSeconds == null) client else client.newBuilder()
            .readTimeout(minOf(timeoutSeconds, 120L), TimeUnit.SECONDS)
            .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build()
        timedClient.newCall(request).await().use { response ->
            val body = response.body
            // contentLength() is -1 when unknown, so this only catches bodies whose declared
            // length is over the limit.
            if (body != null && body.contentLength() > limit)
                throw HermesException(0, "This response is too large to display on the phone.")
            val source = body?.source()
            // Enforce phone memory limits even when a malformed or hostile server
            // omits or understates the body length.
            if (source != null && source.request(limit + 1) && source.buffer.size > limit)
                throw HermesException(0, "This response is too large to display on the phone.")
            return HttpReply(response.code, source?.readUtf8().orEmpty())
        }
    }

    suspend fun bytes(request: Request, limit: Long = 26_214_400L): ByteArray {
        client.newCall(request).await().use { response ->
            if (!response.isSuccessful) throw HttpReply(response.code, response.body?.string().orEmpty()).failure()
            val body = response.body ?: throw HermesException(0, "The server returned no file.")
            val source = body.source()
            if (body.contentLength() > limit ||
                (source.request(limit + 1) && source.buffer.size > limit))
                throw HermesException(0, "This file is too large to preview.")
            return source.readByteArray()
        }
    }

    fun close() {
        // compareAndSet makes repeat calls return without closing the jar or client twice.
        if (!closed.compareAndSet(false, true)) return
        jar.close()
        client.closeConnectionsAsync()
    }
}

fun OkHttpClient.closeConnectionsAsync() {
    // Cancelling and evicting run on the dispatcher's executor, not the caller's thread; the
    // finally still evicts pooled connections if cancelAll() throws.
    dispatcher.executorService.execute {
        try {
            dispatcher.cancelAll()
        } finally {
            connectionPool.evictAll()
        }
    }
}

/**
 * Bridges OkHttp's async callback to a coroutine: cancelling the coroutine cancels the call, which
 * then reports through onFailure, ignored because the continuation is no longer active.
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, error: IOException) {
            if (continuation.isActive) continuation.resumeWithException(error)
        }

        override fun onResponse(call: Call, response: Response) {
            // If the coroutine is cancelled after resume is dispatched, the onCancellation handler
            // closes the response; a response arriving after cancellation is closed here so its
            // connection is released.
            if (continuation.isActive) continuation.resume(response) { _, value, _ -> value.close() }
            else response.close()
        }
    })
}
