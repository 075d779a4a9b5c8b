package com.obletec.hermex.ui.features

class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Looks up items[it] and applies contentType; an out-of-range index throws.
     */
    override fun invoke(it: Int): Any? =
        contentType.invoke(items.get(it))
}
