package com.obletec.hermex.ui

/**
 * The server, its identity and the chat a browser permission was asked for; a result applies only
 * while all three are still current.
 */
internal data class BrowserPermissionTarget(
    val serverId: String,
    val fingerprint: String,
    val contextId: String,
)
