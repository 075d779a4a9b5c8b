/*
 * Wraps AppViewModel.stop as a no-argument function object for callbacks.
 */
package com.obletec.hermex.ui

import com.obletec.hermex.AppViewModel

private class StopRef(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.stop()
}
