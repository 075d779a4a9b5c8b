/*
 * An immutable value holding a file's name, relative path, host path and an optional
 * legacySessionId that defaults to null.
 */
package com.obletec.hermex.ui.features

data class WorkspaceFileReference(
    val name: String,
    val relativePath: String,
    val hostPath: String,
    val legacySessionId: String? = null,
)
