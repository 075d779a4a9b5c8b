/*
 * Holds a project folder; sessionCount is stored on its own and is not derived from sessionIds.
 */
package com.obletec.hermex.data

data class ProjectFolder(
    val id: String,
    val name: String,
    val path: String = "",
    val automatic: Boolean = false,
    val sessionIds: Set<String> = emptySet(),
    val sessionCount: Int = 0,
)
