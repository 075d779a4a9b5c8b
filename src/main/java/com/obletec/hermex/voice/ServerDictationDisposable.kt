/*
 * Tears down server dictation when the owning Compose effect is disposed. It bumps the shared
 * generation, cancels the running job and detaches the lifecycle observer. It then clears the
 * recording's callbacks before discarding it, so late limit or error events reach nothing and the
 * clip file is deleted.
 */
package com.obletec.hermex.voice

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

internal class ServerDictationDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val capture: ServerRecording,
    private val generation: MutableIntState,
    private val operation: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        generation.intValue += 1
        operation.value?.cancel()
        owner.lifecycle.removeObserver(observer)
        capture.onLimit = null
        capture.onError = null
        capture.discard()
    }
}
