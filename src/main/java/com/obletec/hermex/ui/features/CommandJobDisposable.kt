/*
 * Effect cleanup that unregisters the lifecycle observer, then cancels the command job held in
 * shared state.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Job

class CommandJobDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val command: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // The state is read at dispose time, so the latest job is cancelled, and a null job is
        // skipped.
        command.value?.cancel()
    }
}
