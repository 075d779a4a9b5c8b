package com.obletec.hermex.ui.features

/** Maps a list index to the content type of the plugin item at that position. */
class PluginsScreenItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * The index must lie within items; the element, even if null, goes to contentType.
   */
  override operator fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
