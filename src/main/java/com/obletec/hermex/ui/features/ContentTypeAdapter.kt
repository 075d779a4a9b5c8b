/*
 * Applies the content-type function to the list item at a given index.
 */
package com.obletec.hermex.ui.features

internal class ContentTypeAdapter(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
