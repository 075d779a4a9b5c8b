/*
 * Picks the chats to list for the current profile. In project mode it shows the fetched folder
 * list overlaid with local flags; otherwise it filters local sessions, and paging applies only to
 * those.
 */
package com.obletec.hermex

import com.obletec.hermex.data.ProjectFolder
import com.obletec.hermex.data.Session

/**
 * Membership holds if the folder's id set lists the session or the session names the folder.
 */
operator fun ProjectFolder.contains(session: Session): Boolean =
    session.id in sessionIds || session.projectId == id

fun AppState.visibleChats(): List<Session> {
    val selectedProject = library.selected
    val projectMode = selectedProject != null && !archived && searchQuery.isBlank() &&
            library.projectSessions != null
    // A match needs both profile and id.
    val metadata = if (projectMode) sessions.associateBy { it.profile to it.id } else emptyMap()
    val base = if (projectMode) {
        library.projectSessions.orEmpty().map { session ->
            metadata[session.profile to session.id]?.let { local ->
                session.copy(
                    pinned = local.pinned,
                    unread = local.unread,
                    running = local.running,
                    preview = session.preview.ifBlank { local.preview },
                )
            } ?: session
        }
    } else {
        sessions
    }
    return base
            .filter { session ->
                session.profile == profile &&
                session.archived == archived &&
                (selectedProject == null || projectMode || selectedProject.contains(session)) &&
                (!demo || searchQuery.isBlank() ||
                    session.title.contains(searchQuery, true) ||
                    session.preview.contains(searchQuery, true))
            }
        .sortedByDescending { it.pinned }
}

/**
 * Negates the project-mode test, so paging applies only to the local list.
 */
fun AppState.canLoadMoreChats(): Boolean = hasMoreSessions &&
    (library.selected == null || archived || searchQuery.isNotBlank() || library.projectSessions == null)

/**
 * For example, hermes with folder demo-dev gives new:hermes:project:demo-dev.
 */
fun newChatDraftKey(profile: String, project: ProjectFolder?): String =
    if (project == null) "new:$profile" else "new:$profile:project:${project.id}"
