/*
 * A content-type function that returns null for every item.
 */
package com.obletec.hermex.ui.features

object NullContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?) = null
}
