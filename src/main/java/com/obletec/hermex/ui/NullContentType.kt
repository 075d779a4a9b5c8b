/*
 * Content-type function that ignores its item and always returns null.
 */
package com.obletec.hermex.ui

@Suppress("UNUSED_PARAMETER")
private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
