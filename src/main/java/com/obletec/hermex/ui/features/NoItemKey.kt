package com.obletec.hermex.ui.features

// Default content type for lazy list items: none.
object NoItemKey : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null.
     */
    override fun invoke(it: Any?): Nothing? = null
}
