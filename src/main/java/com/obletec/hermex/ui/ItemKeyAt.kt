/*
 * Turns a per-item key function into a lookup by index; the index must be within items.
 */
package com.obletec.hermex.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
