/*
 * Sends a content report as a JSON POST and turns the reply into success or a
 * ContentReportException. Only status 201 counts as success, and other statuses get fixed
 * user-facing messages. A closed flag, checked by an interceptor, makes every request after close
 * fail as an IOException, which submit reports as status 0.
 */
package com.obletec.hermex.data

import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Authenticator
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class ContentReportClient(
    private val endpoint: HttpUrl
) : ContentReportSender, AutoCloseable {
    /**
     * The no-argument constructor uses the built-in default endpoint.
     */
    constructor() : this(
        "https://reports.example/app-reports".toHttpUrl()
    )

    /**
     * Set once by close and read by the interceptor before each request.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Cookies, auth challenges, redirects and connection retries are all off, so a 3xx reply
     * reaches submit as a plain non-201 failure; the call timeout caps the whole exchange at 30
     * seconds.
     */
    private val http = OkHttpClient.Builder()
        .addInterceptor { chain ->
            if (closed.get()) throw IOException("The report connection is closed.")
            chain.proceed(chain.request())
        }
        .cookieJar(CookieJar.NO_COOKIES)
        .authenticator(Authenticator.NONE)
        .proxyAuthenticator(Authenticator.NONE)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    override suspend fun submit(report: ContentReport) {
        // The system property hermex.reportEndpoint, read at each report, points reports elsewhere,
        // e.g. at a stand-in.
        val request = Request.Builder()
            .url(System.getProperty("hermex.reportEndpoint")?.toHttpUrl() ?: endpoint)
            .header("Accept", "application/json")
            .post(
                report.json().toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())
            )
            .build()
        try {
            http.newCall(request).await().use { response ->
                if (response.code != 201) {
                    // For example, 413 maps to the too-large message and 503 to the unavailable
                    // one, while 200 or 302 fall to the last branch.
                    val message = when (response.code) {
                        400 -> "The report was not accepted. Review the text and reason, then try again."
                        413 -> "The report is too large. Use a shorter excerpt and try again."
                        429 -> "Too many reports. Wait before trying again."
                        in 500..599 -> "The report service is unavailable. Try again later."
                        else -> "The report was not accepted. Try again later."
                    }
                    throw ContentReportException(response.code, message)
                }
            }
        } catch (error: CancellationException) {
            // Rethrown unchanged so that coroutine cancellation is not reported as a failed
            // delivery.
            throw error
        } catch (error: IOException) {
            // Status 0 because the server may have received the request before the failure.
            throw ContentReportException(0, UNCONFIRMED_REPORT_DELIVERY)
        }
    }

    override fun close() {
        // compareAndSet means only the first close call shuts down connections.
        if (closed.compareAndSet(false, true)) http.closeConnectionsAsync()
    }
}
