package com.obletec.hermex.ui.features

// Default content type for list items: none.
private object NullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so type never separates items.
     */
    override fun invoke(item: Any?): Nothing? = null
}
