package com.obletec.hermex.ui.features

import org.json.JSONObject

/**
 * Keeps the previous order and breaks ties by name, ignoring case.
 */
private class NameThenComparator(
    private val previous: Comparator<JSONObject>,
) : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int =
        previous.compare(left, right).takeIf { it != 0 }
            ?: compareValues(left.text("name").lowercase(), right.text("name").lowercase())
}
