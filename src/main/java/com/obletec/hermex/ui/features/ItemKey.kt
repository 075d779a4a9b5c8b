/*
 * Turns an index into the key of that item in items.
 */
package com.obletec.hermex.ui.features

private class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
