/*
 * Turns a per-item key function into a lookup by list index; an index outside items throws.
 */
package com.obletec.hermex.ui.features

private fun tasksItemsKeyAt(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { index: Int -> key(items[index]) }
