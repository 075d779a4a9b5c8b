/*
 * Maps a list index to a key computed from the item at that index.
 */
package com.obletec.hermex.ui.features

class RoomItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
