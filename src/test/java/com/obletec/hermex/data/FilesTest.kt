/*
 * Uploads attachments through HermesClient to a direct stub, then reads them back. A text file
 * comes back as an @file: reference, and the path after that prefix downloads to the same bytes.
 * An image comes back as a text line naming the attached image. A recording is transcribed into a
 * sentence the stub builds from the recording's size and type.
 */
package com.obletec.hermex.data

import com.obletec.hermex.stub.AgentServerStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FilesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun attachmentsAreUploadedAndReadBackAndARecordingTranscribed() = runBlocking {
        val stub = AgentServerStub.start(ServerKind.DIRECT, folder.newFolder())
        try {
            val client = HermesClient(ServerConfig(name = "stand-in", url = stub.url))
            client.attach(client.createSession())
            val text = "a plain note".toByteArray()
            val reference = client.uploadAttachment("docs/note.txt", text, "text/plain")
            assertTrue(reference.startsWith("@file:"))
            // The reference with its @file: prefix removed is the path passed to download, and the
            // bytes returned must match the uploaded note byte for byte.
            assertArrayEquals(text, client.download(reference.removePrefix("@file:"), "default", 1024))
            val image = client.uploadAttachment("photo.png", byteArrayOf(1, 2, 3), "image/png")
            // The image is not referenced by path; its reference starts with a sentence naming the
            // file.
            assertTrue(image.startsWith("[The user attached an image: photo.png]"))
            // Five zero bytes transcribe to a sentence that names their count. The type audio/m4a
            // appears in it although transcribe is given no type here.
            assertEquals("A recording of 5 bytes of audio/m4a.", client.transcribe(ByteArray(5)))
            client.close()
        } finally {
            stub.stop()
        }
    }
}
