/*
 * Holds an outgoing room message with random event and thread ids by default; the server id is
 * derived deterministically from the event id, so copies share it.
 */
package com.obletec.hermex.ui.features

import java.security.MessageDigest
import java.util.UUID

data class RoomSend(
    val text: String,
    val eventId: String = UUID.randomUUID().toString(),
    val threadId: String = UUID.randomUUID().toString(),
) {
    // Hex-encoded SHA-256 of the local event id
    val serverEventId: String
        get() = "user:" + MessageDigest.getInstance("SHA-256")
            .digest(eventId.toByteArray()).joinToString("") { "%02x".format(it) }
}
