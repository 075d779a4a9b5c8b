/*
 * Identifies a browser controller by runtime and profile; stored defaults to runtime.
 */
package com.obletec.hermex.data

internal data class BrowserControllerIdentity(
    val runtime: String,
    val profile: String,
    val stored: String = runtime
)
