/*
 * Function object that ignores its argument and always returns null as key.
 */
package com.obletec.hermex.ui

internal object ProjectPickerDefaultKey : (Any?) -> Nothing? {
    override operator fun invoke(item: Any?): Nothing? = null
}
