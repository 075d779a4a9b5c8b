package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.obletec.hermex.data.HermesClient

import org.json.JSONObject

/** Lazy list card for the workspace entry at [index] in [items]. */
@Composable
internal fun LazyItemScope.WorkspaceItemContent(
    items: List<*>,
    index: Int,
    relativeState: MutableState<*>,
    previewState: MutableState<*>,
    client: HermesClient,
    rootState: MutableState<*>,
    legacySessionId: String,
    errorState: MutableState<*>,
) {
    // Every entry must be a JSONObject; any other element makes this cast throw
    // ClassCastException.
    val item = items[index] as JSONObject
    val name = text(
        item,
        "name"
    )
    val isDir = workspaceIsDirectory(item)
    val outside = flag(
        item,
        "target_outside_workspace"
    )
    // The click action is cached across recompositions and rebuilt only when one of these keys
    // changes, so the card keeps the same handler between redraws.
    val click = remember(
        outside,
        isDir,
        relativeState,
        name,
        previewState,
        client,
        rootState,
        legacySessionId
    ) {
        WorkspaceItemClickAction(
            outside,
            isDir,
            name,
            client,
            legacySessionId,
            errorState,
            relativeState,
            rootState,
            previewState
        )
    }
    FeatureCard(
        onClick = click,
        content = {
            WorkspaceItemRowContent(
                isDir,
                name,
                outside
            )
        }
    )
}
