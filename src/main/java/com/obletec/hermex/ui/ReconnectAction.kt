/*
 * Function object that forwards each call to the view model's reconnect.
 */
package com.obletec.hermex.ui

import com.obletec.hermex.AppViewModel

internal class ReconnectAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.reconnect()
}
