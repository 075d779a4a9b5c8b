/*
 * Draws the session row at the given index. It builds open and select actions that are remembered
 * per session. Outside a project view, it also finds the folder that holds the session, then hands
 * everything to SessionItem.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.ChatLibrary
import com.obletec.hermex.contains
import com.obletec.hermex.data.ProjectFolder
import com.obletec.hermex.data.Session

@Composable
internal fun LazyItemScope.SessionItemContent(
    items: List<Session>,
    vm: AppViewModel,
    scope: String,
    project: ProjectFolder?,
    library: ChatLibrary,
    selected: MutableState<Session?>,
    index: Int,
) {
    val session = items[index]
    // remember keeps the same action instance across recompositions until vm or session changes.
    val open = remember(vm, session) { OpenSessionAction(vm, session) }
    val select = remember(session) { SelectSessionAction(session, selected) }
    // Outside a project view, find the project that holds this session
    val folder = if (project == null) library.projects.firstOrNull { session in it } else null
    SessionItem(session, open, select, scope, folder)
}
