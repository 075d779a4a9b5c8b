/*
 * Content-type function that gives every item the same null type.
 */
package com.obletec.hermex.ui.features

private val NoContentType: (Any?) -> Any? = { null }
