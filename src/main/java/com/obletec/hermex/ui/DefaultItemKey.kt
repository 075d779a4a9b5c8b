/*
 * Item-key function that ignores its item and always returns null.
 */
package com.obletec.hermex.ui

internal object DefaultItemKey : (Any?) -> Nothing? { override fun invoke(item: Any?) = null }
