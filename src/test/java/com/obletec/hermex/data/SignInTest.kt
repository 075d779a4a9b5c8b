/*
 * Signs HermesClient in against direct and WEBUI stubs, some open and some locked by a password.
 * The client helper builds a config that gets the username "admin" only when a password is given.
 * The refusal helper runs connect, expects a HermesException and returns its status code. The
 * tests check what connect reports, the profiles and active profile, and a 401 for a wrong
 * password.
 */
package com.obletec.hermex.data

import com.obletec.hermex.stub.AgentServerStub
import com.obletec.hermex.stub.RunningStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * With an empty password the username stays empty as well, so the config carries no
     * credentials.
     */
    private fun client(stub: RunningStub, password: String = "", kind: ServerKind = ServerKind.DIRECT) = HermesClient(
        ServerConfig(name = "stand-in", url = stub.url, username = if (password.isEmpty()) "" else "admin", password = password, kind = kind)
    )

    /**
     * assertThrows takes a plain block that cannot suspend, so connect runs in its own nested
     * runBlocking.
     */
    private fun refusal(client: HermesClient) =
        assertThrows(HermesException::class.java) { runBlocking { client.connect() } }.statusCode

    @Test
    fun directHostOpensWithItsPageTokenOrAPasswordAndRefusesAWrongOne() = runBlocking {
        val open = AgentServerStub.start(ServerKind.DIRECT, folder.newFolder())
        // The locked stub takes the password "s3cret". The client below signs in with it, and
        // "wrong" is refused.
        val locked = AgentServerStub.start(ServerKind.DIRECT, folder.newFolder(), password = "s3cret")
        try {
            val openClient = client(open)
            // The open stub reports that no auth is needed, and it lists only the profile
            // "default".
            assertFalse(openClient.connect().authRequired)
            assertEquals(listOf("default"), openClient.profiles().map { it.name })
            val signedIn = client(locked, "s3cret")
            val info = signedIn.connect()
            // A locked direct host reports both that auth is required and that a password can be
            // used to sign in. Its installId is the one held in the stub's state.
            assertTrue(info.authRequired && info.passwordSignIn)
            assertEquals(locked.state.installId, info.installId)
            assertEquals("default", signedIn.activeProfile())
            assertEquals(401, refusal(client(locked, "wrong")))
            openClient.close()
            signedIn.close()
        } finally {
            open.stop()
            locked.stop()
        }
    }

    @Test
    fun legacyHostSignsInWithItsPassword() = runBlocking {
        val legacy = AgentServerStub.start(ServerKind.WEBUI, folder.newFolder(), password = "s3cret")
        try {
            val client = client(legacy, "s3cret", ServerKind.WEBUI)
            // connect reports the WEBUI kind, and the client then reports itself as legacy.
            assertEquals(ServerKind.WEBUI, client.connect().kind)
            assertTrue(client.isLegacy)
            assertEquals("default", client.activeProfile())
            assertEquals(401, refusal(client(legacy, "wrong", ServerKind.WEBUI)))
            client.close()
        } finally {
            legacy.stop()
        }
    }
}
