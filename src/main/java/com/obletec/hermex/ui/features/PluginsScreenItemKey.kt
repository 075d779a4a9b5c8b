package com.obletec.hermex.ui.features

/** Maps a list index to the key of the plugin item at that position. */
class PluginsScreenItemKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * The index must lie within items; the element, even if null, goes to key.
   */
  override operator fun invoke(index: Int): Any? = key.invoke(items.get(index))
}
