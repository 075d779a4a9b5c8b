/*
 * Holds project-folder state: loaded folders, the chosen id, its fetched sessions, loading flags
 * and an error.
 */
package com.obletec.hermex

import com.obletec.hermex.data.ProjectFolder
import com.obletec.hermex.data.Session

data class ChatLibrary(
    val projects: List<ProjectFolder> = emptyList(),
    val selectedId: String? = null,
    val projectSessions: List<Session>? = null,
    val loadingProjects: Boolean = false,
    val loadingSessions: Boolean = false,
    val error: String? = null,
) {
    /**
     * Null if nothing is chosen or no loaded folder matches.
     */
    val selected: ProjectFolder?
        get() = projects.firstOrNull { it.id == selectedId }
}
