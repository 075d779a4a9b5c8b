/*
 * Holds one folder, so each call passes that folder's id to onSelect.
 */
package com.obletec.hermex.ui

import com.obletec.hermex.data.ProjectFolder

internal class SelectProjectAction(
    private val onSelect: (String) -> Unit,
    private val folder: ProjectFolder,
) : () -> Unit {
    override fun invoke() {
        onSelect(folder.id)
    }
}
