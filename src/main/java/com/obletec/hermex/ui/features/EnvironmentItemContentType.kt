package com.obletec.hermex.ui.features

internal class EnvironmentItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * Looks up the item at the given index, then applies contentType to it.
     */
    override fun invoke(index: Any?): Any? = contentType(items[(index as Number).toInt()])
}
