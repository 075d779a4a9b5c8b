package com.obletec.hermex.ui.features

import org.json.JSONObject

private class ThenByTitle(
    private val previous: Comparator<JSONObject>
) : Comparator<JSONObject> {
    override fun compare(
        first: JSONObject,
        second: JSONObject
    ): Int {
        val result = previous.compare(first, second)
        // The title only breaks ties. Lowercasing makes the order case-insensitive, so "alpha"
        // sorts before "Beta".
        if (result != 0) return result
        return compareValues(
            first.botTitle().lowercase(),
            second.botTitle().lowercase()
        )
    }
}
