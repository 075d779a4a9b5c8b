package com.obletec.hermex.ui.features

class ItemKeyLambda(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Looks up items[it] and applies key; an out-of-range index throws.
     */
    override fun invoke(it: Int): Any? =
        key.invoke(items.get(it))
}
