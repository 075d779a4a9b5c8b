/*
 * Function object that forwards each call to the view model's loadMoreSessions.
 */
package com.obletec.hermex.ui

import com.obletec.hermex.AppViewModel

internal class LoadMoreSessionsAction(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMoreSessions()
}
