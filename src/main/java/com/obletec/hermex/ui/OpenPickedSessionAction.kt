package com.obletec.hermex.ui

import com.obletec.hermex.AppViewModel
import com.obletec.hermex.data.Session

/**
 * Behaves like OpenSessionAction, kept as its own type.
 */
internal class OpenPickedSessionAction(
    private val viewModel: AppViewModel,
    private val session: Session,
) : () -> Unit {
    override fun invoke() {
        viewModel.openSession(session)
    }
}
