/*
 * Shows the memory document at one index as a clickable card with its summary. A click loads that
 * document into the caller's shared editor state, replacing the draft and resetting the error and
 * conflict flags.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun MemoryItemContent(
    items: List<MemoryDocument>,
    editing: MutableState<MemoryDocument?>,
    draft: MutableState<String>,
    saveError: MutableState<String?>,
    conflict: MutableState<Boolean>,
    scope: LazyItemScope,
    index: Int,
) {
    // The index must lie within items, or this throws.
    val document = items[index]
    // Opens the tapped document in the editor with a fresh draft and no pending errors.
    val actions = remember(document) {
        {
            editing.value = document
            draft.value = document.content
            saveError.value = null
            conflict.value = false
        }
    }
    FeatureCard(onClick = actions, content = { DocumentSummary(document) })
}
