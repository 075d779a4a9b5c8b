/*
 * Wraps AppViewModel.back as a no-argument function object for callbacks.
 */
package com.obletec.hermex.ui

import com.obletec.hermex.AppViewModel

private class BackRef(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.back()
}
