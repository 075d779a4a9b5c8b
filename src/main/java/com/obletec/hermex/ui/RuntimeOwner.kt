package com.obletec.hermex.ui

/**
 * Plain mutable fields. The sheet's dispose clears active and increments revision.
 */
internal class RuntimeOwner {
    var runtime: String? = null
    var revision = 0
    var active = true
}
