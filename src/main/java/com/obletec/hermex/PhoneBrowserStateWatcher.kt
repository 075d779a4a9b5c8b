/*
 * Collects the controller's state into a PhoneBrowserStateCollector, so run suspends until
 * cancelled and never returns normally.
 */
package com.obletec.hermex

import com.obletec.hermex.data.BrowserController

internal class PhoneBrowserStateWatcher(
    private val controller: BrowserController,
    private val model: AppViewModel
) {
    suspend fun run(): Nothing = controller.state.collect(PhoneBrowserStateCollector(model, controller))
}
