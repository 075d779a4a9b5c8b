package com.obletec.hermex.ui.features

internal class EnvironmentItemKey(
    val key: (Any?) -> Any?,
    val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * The argument is an item index; a non-Number argument throws ClassCastException.
     */
    override fun invoke(index: Any?): Any? = key(items[(index as Number).toInt()])
}
