package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun EnvironmentItemContent(
    items: List<EnvironmentKey>,
    editor: MutableState<EnvironmentKey?>,
    showEditor: MutableState<Boolean>,
    scope: LazyItemScope,
    index: Int,
) {
    val key = items[index]
    // Keyed on the editor, the key and the visibility state, so recomposition reuses the same
    // click handler.
    val onClick = remember(editor, key, showEditor) { OpenEditorAction(key, editor, showEditor) }
    FeatureCard(
        onClick = onClick,
        content = { EnvironmentKeyCardContent(key) },
    )
}
