/*
 * Mirrors controller state into the app state and stops the phone browser once the controller
 * reports that it is inactive.
 */
package com.obletec.hermex

import com.obletec.hermex.data.BrowserController
import com.obletec.hermex.data.BrowserControllerState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PhoneBrowserStateCollector(
    private val model: AppViewModel,
    private val controller: BrowserController
) : FlowCollector<BrowserControllerState> {
    override suspend fun emit(value: BrowserControllerState) {
        // Updates from a controller the model no longer holds are ignored.
        if (model.browserController !== controller) return
        // A null error in the update keeps the error already in state rather than clearing it.
        model.mutable.update {
            it.copy(
                phoneBrowserActive = value.active,
                phoneBrowserBusy = value.busy,
                error = value.error ?: it.error
            )
        }
        if (!value.active) model.stopPhoneBrowser()
    }
}
