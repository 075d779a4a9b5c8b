/*
 * Replaces the open document and its draft with the host's current copy of the same section, and
 * clears the conflict and error flags.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient

internal suspend fun reloadMemoryDocument(
    client: HermesClient,
    profile: String,
    document: MemoryDocument,
    editing: MutableState<MemoryDocument?>,
    draft: MutableState<String>,
    conflict: MutableState<Boolean>,
    saveError: MutableState<String?>,
) {
    try {
        // first throws if the section is gone, and the catch reports that through saveError.
        val reloaded = loadMemory(client, profile).first { it.section == document.section }
        editing.value = reloaded
        draft.value = reloaded.content
        conflict.value = false
        saveError.value = null
    } catch (e: Exception) {
        saveError.value = e.failure()
    }
}
