/*
 * Renders the folder at a lazy-list index as a project folder row, marked selected when its id
 * equals the library's selected id.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.obletec.hermex.ChatLibrary
import com.obletec.hermex.data.ProjectFolder

internal class ProjectPickerWorkspaceItem(
    private val items: List<ProjectFolder>,
    private val folderScope: String,
    private val library: ChatLibrary,
    private val onSelect: (ProjectFolder?) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val folder = items[index]
        // The click callback is remembered per onSelect and folder, so recomposition keeps the
        // same lambda.
        ProjectFolderRow(
            folder,
            folderScope,
            library.selectedId == folder.id,
            remember(onSelect, folder) { { onSelect(folder) } },
        )
    }
}
