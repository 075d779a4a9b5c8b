/*
 * Maps a lazy-list index to the key of the workspace folder at that index.
 */
package com.obletec.hermex.ui

import com.obletec.hermex.data.ProjectFolder

internal class ProjectPickerWorkspaceKey(
    private val key: (ProjectFolder) -> Any,
    private val items: List<ProjectFolder>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
