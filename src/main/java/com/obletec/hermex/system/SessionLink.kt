/*
 * Holds what a session deep link carries; id mirrors sessionId.
 */
package com.obletec.hermex.system

data class SessionLink(
    val sessionId: String,
    val serverId: String?,
    val profile: String = "default",
    val voice: Boolean = false
) {
    val id: String get() = sessionId
}
