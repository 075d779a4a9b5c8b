package com.obletec.hermex.ui.features

/**
 * Key function that maps every item to null, whatever argument it gets.
 */
internal object EnvironmentItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Void? = null
}
