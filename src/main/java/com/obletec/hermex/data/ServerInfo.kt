package com.obletec.hermex.data

/**
 * Defaults assume a direct server that requires password sign-in until the server reports
 * otherwise.
 */
data class ServerInfo(
    val version: String = "",
    val authRequired: Boolean = true,
    /** Per-install identifier reported by the server; null when not reported. */
    val installId: String? = null,
    /** Which kind of backend answered. */
    val kind: ServerKind = ServerKind.DIRECT,
    /** Server advertises browser-session sign-in. */
    val browserSignIn: Boolean = false,
    /** Server advertises password sign-in. */
    val passwordSignIn: Boolean = true
)
