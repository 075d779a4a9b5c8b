/*
 * Wraps the view model's error-clearing call as a no-argument function object.
 */
package com.obletec.hermex.ui

import com.obletec.hermex.AppViewModel

internal class ClearErrorAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearError()
}
