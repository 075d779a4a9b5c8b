/*
 * Holds one session and a shared state holder; each call stores that session as the current
 * selection.
 */
package com.obletec.hermex.ui

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.Session

internal class SelectSessionAction(
    private val session: Session,
    private val selected: MutableState<Session?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = session
    }
}
