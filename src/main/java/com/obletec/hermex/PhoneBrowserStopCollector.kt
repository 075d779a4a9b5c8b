/*
 * Stops the phone browser when false arrives while a browser controller exists.
 */
package com.obletec.hermex

import kotlinx.coroutines.flow.FlowCollector

internal class PhoneBrowserStopCollector(
    private val model: AppViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value && model.browserController != null) model.stopPhoneBrowser()
    }
}
