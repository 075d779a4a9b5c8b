package com.obletec.hermex.ui

/**
 * Maps an index to its item's content type; out-of-range indices throw.
 */
internal class ItemContentTypeLookupB(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
