/*
 * Sorts JSONObject workspace entries so that directories come before files.
 */
package com.obletec.hermex.ui.features

import org.json.JSONObject

// Orders directories before files.
internal class DirectoriesFirstComparator : Comparator<JSONObject> {
    /**
     * The arguments are swapped, so true (a directory) sorts ahead of false.
     */
    override fun compare(left: JSONObject, right: JSONObject): Int =
        compareValues(workspaceIsDirectory(right), workspaceIsDirectory(left))
}
