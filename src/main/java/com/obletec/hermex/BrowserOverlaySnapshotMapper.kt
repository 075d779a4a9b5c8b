package com.obletec.hermex

internal class BrowserOverlaySnapshotMapper(
    private val model: AppViewModel
) {
    /**
     * Callable wrapper, so snapshot building can be passed as a suspend function.
     */
    suspend operator fun invoke(state: AppState, trusted: Boolean): AppViewModel.BrowserOverlaySnapshot =
        model.browserOverlaySnapshot(state, trusted)
}
