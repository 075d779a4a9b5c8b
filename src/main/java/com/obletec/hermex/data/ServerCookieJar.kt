/*
 * Stores cookies in memory for an OkHttp client, with every access synchronized on the jar.
 */
package com.obletec.hermex.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// In-memory cookie jar that stops storing cookies once closed.
internal class ServerCookieJar : CookieJar {
    private val cookies = mutableListOf<Cookie>()
    private var closed = false

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (closed) return
        // A new cookie replaces any cookie with the same name, domain and path.
        cookies.forEach { cookie ->
            this.cookies.removeAll {
                it.name == cookie.name && it.domain == cookie.domain && it.path == cookie.path
            }
            this.cookies += cookie
        }
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Drop expired cookies before matching.
        cookies.removeAll { it.expiresAt <= now }
        return cookies.filter { it.matches(url) }
    }

    @Synchronized
    fun close() {
        // After close, later responses cannot store cookies again.
        closed = true
        cookies.clear()
    }
}
