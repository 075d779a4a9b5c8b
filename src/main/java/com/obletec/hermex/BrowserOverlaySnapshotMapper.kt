/*
 * Wraps the view model's snapshot builder as a callable over a state and a background flag.
 */
package com.obletec.hermex

internal class BrowserOverlaySnapshotMapper(
    private val model: AppViewModel
) {
    suspend operator fun invoke(state: AppState, inBackground: Boolean): AppViewModel.BrowserOverlaySnapshot =
        model.browserOverlaySnapshot(state, inBackground)
}
