/*
 * Turns a per-item key lambda into a lookup by position in items.
 */
package com.obletec.hermex.ui.features

class ItemKeyFunction(private val key: Function1<Any?, Any?>, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
