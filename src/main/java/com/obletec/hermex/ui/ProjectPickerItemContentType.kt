/*
 * Maps a lazy-list index to the content type of the folder at that index.
 */
package com.obletec.hermex.ui

import com.obletec.hermex.data.ProjectFolder

internal class ProjectPickerItemContentType(
    private val contentType: (ProjectFolder) -> Any?,
    private val items: List<ProjectFolder>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
