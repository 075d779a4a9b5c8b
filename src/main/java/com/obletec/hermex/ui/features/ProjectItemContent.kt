/*
 * Renders the project at a lazy-list index as a card whose click selects that project. Every
 * card's content gets the same selected, editor, busy and deleting states.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obletec.hermex.data.HermesClient
import org.json.JSONObject

internal class ProjectItemContent(
    private val items: List<JSONObject>,
    private val selected: MutableState<JSONObject?>,
    private val client: HermesClient,
    private val editor: MutableState<JSONObject?>,
    private val busy: MutableState<Boolean>,
    private val deleting: MutableState<JSONObject?>,
) : LazyItemContent {
    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        val project = items[i]
        // Keyed on the project, so the click action is rebuilt only when a different project sits
        // at this index.
        val onSelect = remember(project) { ProjectsScreenSelect(project, selected) }
        FeatureCard(onClick = onSelect) {
            ProjectCardContent(
                client = client,
                project = project,
                editor = editor,
                busy = busy,
                deleting = deleting,
            )
        }
    }
}
