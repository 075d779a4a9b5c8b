/*
 * A reusable click handler that marks its key as the one being edited, then shows the editor.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState

internal class OpenEditorAction(
    private val key: EnvironmentKey,
    private val editor: MutableState<EnvironmentKey?>,
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editor.value = key
        showEditor.value = true
    }
}
