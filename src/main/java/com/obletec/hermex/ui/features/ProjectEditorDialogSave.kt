/*
 * Runs the save callback on the trimmed name and folder, holding busy true meanwhile and storing
 * the exception's failure text in error if it throws.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState

internal suspend fun projectEditorDialogSave(
    save: suspend (String, String) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    name: MutableState<String>,
    folder: MutableState<String>,
) {
    busy setTo true
    error setTo null
    try {
        save(name().trim(), folder().trim())
    } catch (exception: Exception) {
        error setTo exception.failure()
    } finally {
        // Done in finally, so busy drops after both success and failure.
        busy setTo false
    }
}
