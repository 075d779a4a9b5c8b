/*
 * Pins down normalizeServerAddress. It trims spaces and gives http to a bare host name and to
 * 192.168 and 172.20 addresses, but https to a public domain. It drops a lone trailing slash and
 * the paths /login and /api/status, and lowercases the scheme. It throws IllegalArgumentException
 * for user name and password in the address and for the path /hermes.
 */
package com.obletec.hermex.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerAddressTest {
    @Test
    fun localHostsGetHttpPublicHostsHttpsAndOnlyTheRootIsKept() {
        assertEquals("http://hermes-box:8080", normalizeServerAddress(" hermes-box:8080 "))
        // The port stays, while the /login path is dropped.
        assertEquals("http://192.168.1.20:9119", normalizeServerAddress("192.168.1.20:9119/login"))
        assertEquals("http://172.20.0.5", normalizeServerAddress("172.20.0.5"))
        assertEquals("https://agent.example.com", normalizeServerAddress("agent.example.com/"))
        // An upper-case scheme that is already https comes back lower case, with its path removed.
        assertEquals("https://agent.example.com", normalizeServerAddress("HTTPS://agent.example.com/api/status"))
        assertThrows(IllegalArgumentException::class.java) { normalizeServerAddress("https://me:pw@agent.example.com") }
        assertThrows(IllegalArgumentException::class.java) { normalizeServerAddress("https://agent.example.com/hermes") }
    }
}
