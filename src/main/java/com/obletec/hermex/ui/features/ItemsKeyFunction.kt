/*
 * Turns a per-item key lambda into an index lookup over items. An out-of-range index throws.
 */
package com.obletec.hermex.ui.features

class ItemsKeyFunction<T>(
    private val key: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items.get(index))
    }
}
