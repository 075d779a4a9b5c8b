/*
 * Binds one session to the open-session callback, so calling this no-argument function passes that
 * session on.
 */
package com.obletec.hermex.ui.features

import com.obletec.hermex.data.Session

internal class OpenSessionAction(
    private val onOpenSession: (Session) -> Unit,
    private val session: Session
) : () -> Unit {
    override fun invoke() {
        onOpenSession(session)
    }
}
