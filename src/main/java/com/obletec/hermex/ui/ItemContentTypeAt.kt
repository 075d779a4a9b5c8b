/*
 * Turns a per-item content-type function into a lookup by index; the index must be within items.
 */
package com.obletec.hermex.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
