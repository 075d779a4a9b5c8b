package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

// Lazy list item that renders one kanban card.
class KanbanCardItem(
    private val items: List<Any?>,
    private val detail: MutableState<JSONObject?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry must be a JSONObject; null or any other type throws here.
        val card = items[index] as JSONObject
        // Keyed on card, so the handler is reused across recompositions until the card changes.
        val onClick = remember(card) { { card.openCardDetail(detail) } }
        FeatureCard(onClick = onClick) { FeatureCardContent(card) }
    }
}
