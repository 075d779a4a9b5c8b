/*
 * Forwards each overlay snapshot collected from a flow to the view model for publishing.
 */
package com.obletec.hermex

import kotlinx.coroutines.flow.FlowCollector

internal class BrowserOverlayPublisher(
    private val model: AppViewModel
) : FlowCollector<AppViewModel.BrowserOverlaySnapshot> {
    override suspend fun emit(value: AppViewModel.BrowserOverlaySnapshot) = model.publishBrowserOverlay(value)
}
