package com.obletec.hermex.ui.features

/**
 * Maps a list index to the key of the item at that index.
 */
internal class ItemKeyAdapter(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override operator fun invoke(index: Int): Any? = key(items[index])
}
