/*
 * A content-type function that ignores its item and always returns null.
 */
package com.obletec.hermex.ui.features

object PluginsScreenNoContentType : Function1<Any?, Void?> {
  override operator fun invoke(item: Any?): Void? = null
}
