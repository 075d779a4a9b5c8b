/*
 * Orders plugin JSON objects alphabetically by their name field, comparing lowercased text so that
 * letter case is ignored.
 */
package com.obletec.hermex.ui.features

import java.util.Comparator

import org.json.JSONObject

internal class PluginNameComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int =
        compareValues(a.text("name").lowercase(), b.text("name").lowercase())
}
