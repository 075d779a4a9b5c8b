package com.obletec.hermex.ui.features

/**
 * Gives null for every item, so all items share one content type.
 */
object NullContentType : Function1<Any, Nothing?> {
    override fun invoke(it: Any): Nothing? = null
}
