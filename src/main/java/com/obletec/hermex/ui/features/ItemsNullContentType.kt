/*
 * A content-type lambda that returns null for every item.
 */
package com.obletec.hermex.ui.features

object ItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
