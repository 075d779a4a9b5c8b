/*
 * Holds one memory document's text; path and limit default to null, and readOnly to false.
 */
package com.obletec.hermex.ui.features

data class MemoryDocument(
    val section: String,
    val title: String,
    val content: String,
    val path: String? = null,
    val readOnly: Boolean = false,
    val limit: Int? = null
)
