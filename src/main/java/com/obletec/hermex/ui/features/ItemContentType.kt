/*
 * Wraps an item content-type function as a lookup by list index.
 */
package com.obletec.hermex.ui.features

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
