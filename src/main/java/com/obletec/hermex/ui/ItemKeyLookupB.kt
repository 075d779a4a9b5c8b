package com.obletec.hermex.ui

/**
 * Maps an index to its item's key; out-of-range indices throw.
 */
internal class ItemKeyLookupB(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
