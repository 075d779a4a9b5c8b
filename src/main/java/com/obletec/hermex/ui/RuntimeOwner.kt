package com.obletec.hermex.ui

/**
 * Per-sheet state shared with the coroutines. revision marks the newest load or apply so older
 * loads drop their results, active is cleared on dispose so late callbacks stop writing UI state,
 * and runtime is the runtime id the last successful load confirmed. The sheet's dispose clears
 * active and increments revision.
 */
internal class RuntimeOwner {
    var runtime: String? = null
    var revision = 0
    var active = true
}
