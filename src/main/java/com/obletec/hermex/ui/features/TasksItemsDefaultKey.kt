/*
 * A key function that returns null for every item it is given.
 */
package com.obletec.hermex.ui.features

private val TasksItemsDefaultKey: (Any?) -> Any? = { _: Any? -> null }
