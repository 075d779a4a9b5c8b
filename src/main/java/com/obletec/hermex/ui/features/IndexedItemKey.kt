/*
 * Looks up the item at an index and returns its key.
 */
package com.obletec.hermex.ui.features

class IndexedItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
