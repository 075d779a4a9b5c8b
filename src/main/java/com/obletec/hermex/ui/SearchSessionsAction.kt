/*
 * Passes each query string unchanged to the view model's searchSessions.
 */
package com.obletec.hermex.ui

import com.obletec.hermex.AppViewModel

internal class SearchSessionsAction(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.searchSessions(query)
}
