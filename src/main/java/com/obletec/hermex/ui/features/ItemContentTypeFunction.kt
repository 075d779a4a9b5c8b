/*
 * Turns a per-item contentType lambda into a lookup by position in items.
 */
package com.obletec.hermex.ui.features

class ItemContentTypeFunction(private val contentType: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
