/*
 * Click handler that sets the shared capabilities flag to true; it never sets the flag back to
 * false.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState

internal class ShowCapabilitiesAction(private val showCapabilities: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showCapabilities.value = true }
}
