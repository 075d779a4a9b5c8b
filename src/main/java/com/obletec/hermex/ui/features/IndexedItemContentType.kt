package com.obletec.hermex.ui.features

/**
 * Same index bound as IndexedItemKey; contentType sees the item, not its index.
 */
class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
