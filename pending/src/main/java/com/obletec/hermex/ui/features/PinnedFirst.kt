package com.obletec.hermex.ui.features

import org.json.JSONObject

/**
 * Second is compared to first, so pinned (true) rows sort before unpinned ones.
 */
private val pinnedFirst = Comparator { first: JSONObject, second: JSONObject ->
    compareValues(second.botLook().flag("pinned"), first.botLook().flag("pinned"))
}
