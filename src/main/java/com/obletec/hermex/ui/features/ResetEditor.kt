package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState

// Opens the document in the editor and clears any previous save state.
internal class ResetEditor(
    private val document: MemoryDocument,
    private val editingState: MutableState<MemoryDocument?>,
    private val draftState: MutableState<String>,
    private val saveErrorState: MutableState<String?>,
    private val conflictState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        editingState.value = document
        draftState.value = document.content
        // The draft restarts from the stored content, and stale error and conflict flags are
        // cleared so none carry over from the previous document.
        saveErrorState.value = null
        conflictState.value = false
    }
}
