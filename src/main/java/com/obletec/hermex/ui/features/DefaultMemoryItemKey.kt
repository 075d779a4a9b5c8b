/*
 * Defines a private key function that returns null for any item.
 */
package com.obletec.hermex.ui.features

private val DefaultMemoryItemKey: (Any?) -> Nothing? = { null }
