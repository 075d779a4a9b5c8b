/*
 * Holds one session, so each call opens that same session through the view model.
 */
package com.obletec.hermex.ui

import com.obletec.hermex.AppViewModel
import com.obletec.hermex.data.Session

internal class OpenSessionAction(
    private val viewModel: AppViewModel,
    private val session: Session,
) : () -> Unit {
    override fun invoke() {
        viewModel.openSession(session)
    }
}
