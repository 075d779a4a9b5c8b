package com.obletec.hermex.ui.features

// Default key selector: no key for any item
object NullItemKey : (Any?) -> Any? {
    /**
     * A single shared object serves as the default selector.
     */
    override fun invoke(item: Any?): Any? = null
}
