package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Item content for a lazy list. All cards share these four states, so tapping any card replaces
 * the current edit session.
 */
class MemoryItemContent(
    private val items: List<MemoryDocument>,
    private val editing: MutableState<MemoryDocument?>,
    private val draft: MutableState<String>,
    private val saveError: MutableState<String?>,
    private val conflict: MutableState<MemoryDocumentGateway.WriteOutcome.Conflict?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The action is remembered per document, so it is rebuilt when a different document lands
        // at this index.
        val document = items[index]
        // Opens the tapped document in the editor with a fresh draft and no pending errors.
        val actions = remember(document) {
            {
                editing.value = document
                draft.value = document.content
                saveError.value = null
                conflict.value = null
            }
        }
        FeatureCard(content = { DocumentContent(document) }, actions = actions)
    }
}
