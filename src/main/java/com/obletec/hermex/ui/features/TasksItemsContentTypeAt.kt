/*
 * Turns a per-item content type function into a lookup by list index.
 */
package com.obletec.hermex.ui.features

private fun tasksItemsContentTypeAt(contentType: (Any?) -> Any?, items: List<Any?>): (Int) -> Any? =
    { index: Int -> contentType(items[index]) }
