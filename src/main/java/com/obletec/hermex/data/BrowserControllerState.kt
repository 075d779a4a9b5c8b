/*
 * Browser controller status, which starts inactive, idle and without an error.
 */
package com.obletec.hermex.data

data class BrowserControllerState(
    val active: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null
)
