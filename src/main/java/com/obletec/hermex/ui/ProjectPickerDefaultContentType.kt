/*
 * Function object that ignores its argument and always returns null as content type.
 */
package com.obletec.hermex.ui

internal object ProjectPickerDefaultContentType : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
