/*
 * Ends a runtime controls sheet's lifetime by marking the shared owner inactive, bumping its
 * revision so pending loads drop their results, and cancelling any running operation job.
 */
package com.obletec.hermex.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

internal class RuntimeControlsSheetDisposable(
    private val owner: RuntimeOwner,
    private val operationState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.active = false
        ++owner.revision
        operationState.value?.cancel()
    }
}
