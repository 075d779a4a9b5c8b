package com.obletec.hermex.ui.features

/**
 * Returns null for every item, so no item gets its own content type.
 */
object NullContentType : Function1<Any?, Nothing?> { override fun invoke(p1: Any?) = null }
