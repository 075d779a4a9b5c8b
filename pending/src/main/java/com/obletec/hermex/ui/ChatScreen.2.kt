package com.obletec.hermex.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.ui.features.WorkspaceFileReference

// Readers and writers for the chat screen's remembered state, plus the callbacks that stage
// picked files, submit or update the draft, and clear the open workspace file reference.

private fun readFlag3(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning state.value makes Compose recompose the composables that read this state.
 */
internal fun writeFlag4(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag7(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag10(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag13(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag14(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag16(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag19(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag20(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag22(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag25(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag26(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFile28(state: MutableState<WorkspaceFileReference?>): WorkspaceFileReference? = state.value

private fun readFlag31(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag32(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Lets callbacks reach the private writeFlag32. The write is the same plain assignment to the
 * state.
 */
internal fun setFlagFromCallback33(state: MutableState<Boolean>, value: Boolean) {
    writeFlag32(state, value)
}

private fun readFlag36(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag37(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString39(state: MutableState<String>): String = state.value

// Only stages the picked files if the stream they were picked for is still the current one.
internal fun stageIfMatched42(
    model: AppViewModel,
    pickedFor: MutableState<String>,
    currentStream: State<String>,
    uris: List<Uri>,
) {
    // A mismatch means the current stream is no longer the one recorded when the files were
    // picked, so the URIs are dropped and nothing is staged.
    if (readString39(pickedFor) == readString41(currentStream)) {
        model.stageFiles(uris)
    }
}

/**
 * The text goes to the model unchanged. This wrapper does no trimming or blank check.
 */
internal fun submitDraft44(model: AppViewModel, text: String) {
    model.submit(text)
}

internal fun updateDraft45(model: AppViewModel, text: String) {
    model.draft(text)
}

/**
 * Writing null closes the open reference. clearReference61 does the same, so after either one
 * readFile28 returns null.
 */
internal fun clearReference58(state: MutableState<WorkspaceFileReference?>) {
    setWorkspaceFile29(state, null)
}

internal fun clearReference61(state: MutableState<WorkspaceFileReference?>) {
    setWorkspaceFile29(state, null)
}
