/*
 * Content-type function that ignores its item and always returns null.
 */
package com.obletec.hermex.ui

internal object DefaultContentType : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
