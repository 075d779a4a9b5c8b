/*
 * Keeps one mutable draft of text and selected choices per key; retain drops every draft whose key
 * is missing from the given set.
 */
package com.obletec.hermex.browser

internal class BrowserOverlayDrafts {
    data class Draft(var text: String = "", val selected: MutableSet<String> = mutableSetOf())

    private val values = mutableMapOf<String, Draft>()

    /**
     * Creates and stores an empty draft on first access, so later calls return the same mutable
     * object.
     */
    fun get(key: String): Draft = values.getOrPut(key) { Draft() }

    fun retain(keys: Set<String>) {
        values.keys.retainAll(keys)
    }

    fun remove(key: String) {
        values.remove(key)
    }

    fun clear() {
        values.clear()
    }
}
