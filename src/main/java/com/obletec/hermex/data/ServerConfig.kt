package com.obletec.hermex.data

import java.util.UUID

/** A server the app can connect to. */
data class ServerConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val url: String,
    val username: String = "",
    val password: String = "",
    val kind: ServerKind = ServerKind.DIRECT,
    val headers: Map<String, String> = emptyMap(),
    val installId: String? = null,
    val oauth: BrowserCredential? = null,
) {
    // Leaves the url and credentials out so formatting this type cannot leak them.
    override fun toString(): String = "ServerConfig(id=$id,name=$name,kind=$kind)"
}
