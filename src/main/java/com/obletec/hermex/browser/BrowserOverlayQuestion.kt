/*
 * Holds one parsed question with its choices, any recorded answer and its draft key.
 */
package com.obletec.hermex.browser

internal data class BrowserOverlayQuestion(
    val id: String?,
    val prompt: String,
    val choices: List<String>,
    val multiple: Boolean,
    val locked: String?,
    val draftKey: String,
    val isLocked: Boolean,
)
