/*
 * Turns a per-item contentType lambda into an index lookup over items. An out-of-range index
 * throws.
 */
package com.obletec.hermex.ui.features

class ItemsContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
