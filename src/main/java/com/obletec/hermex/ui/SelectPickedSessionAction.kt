/*
 * Holds one session and a shared state holder; each call writes that session into the holder.
 */
package com.obletec.hermex.ui

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.Session

internal class SelectPickedSessionAction(
    private val session: Session,
    private val selected: MutableState<Session?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = session
    }
}
