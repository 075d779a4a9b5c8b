/*
 * Loads the chats of one project folder and stores them in the library state. The result is kept
 * only if the client, profile and selected project still match and both the archived view and
 * search are off. On failure the archive and search checks are skipped, and a fixed message is
 * used when the exception has none.
 */
package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.ProjectFolder
import com.obletec.hermex.data.projectFolderSessions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.loadProjectSessions(api: HermesClient, snapshot: AppState, project: ProjectFolder) {
    try {
        val rows = api.projectFolderSessions(snapshot.profile, project)
        if (client == api && mutable.value.profile == snapshot.profile && mutable.value.library.selectedId == project.id && !mutable.value.archived && mutable.value.searchQuery.isBlank()) {
            mutable.update { it.copy(library = it.library.copy(projectSessions = rows, loadingSessions = false)) }
        }
    } catch (error: CancellationException) {
        // Rethrown so that cancellation is not shown as an error.
        throw error
    } catch (error: Exception) {
        if (client == api && mutable.value.profile == snapshot.profile && mutable.value.library.selectedId == project.id) {
            mutable.update { it.copy(library = it.library.copy(loadingSessions = false, error = error.message ?: "Project chats could not be loaded.")) }
        }
    }
}
