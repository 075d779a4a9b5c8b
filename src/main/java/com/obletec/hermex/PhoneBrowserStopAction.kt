/*
 * Callable that stops the phone browser through the view model.
 */
package com.obletec.hermex

internal class PhoneBrowserStopAction(
    private val model: AppViewModel
) : () -> Unit {
    override fun invoke() = model.stopPhoneBrowser()
}
