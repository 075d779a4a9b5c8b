/*
 * Loads the project folders for a profile and replaces the library's list, clearing its project
 * chats and loading flags, then starts loading chats for whatever selection remains. Results and
 * errors are ignored if the client or profile changed during the request.
 */
package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.projectFolders
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.loadProjects(api: HermesClient, profile: String) {
    try {
        val rows = api.projectFolders(profile)
        if (client != api || mutable.value.profile != profile) return
        // Stops any earlier project chat load before projectSessions is reset.
        projectJob?.cancel()
        mutable.update {
            // Keep the selection only if that project still exists.
            val selected = it.library.selectedId?.takeIf { id -> rows.any { project -> project.id == id } }
            it.copy(library = it.library.copy(projects = rows, selectedId = selected, projectSessions = null, loadingProjects = false, loadingSessions = false))
        }
        loadProjectSessions()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (client == api && mutable.value.profile == profile) {
            mutable.update { it.copy(library = it.library.copy(loadingProjects = false, error = error.message ?: "Projects could not be loaded.")) }
        }
    }
}
