/*
 * Serializes profiles into a JSON array and caches its text under the server's "profiles" key, the
 * entry cachedState parses back.
 */
package com.obletec.hermex

import com.obletec.hermex.data.Profile
import com.obletec.hermex.data.ServerConfig

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun AppViewModel.storeProfiles(server: ServerConfig, profiles: List<Profile>) {
    val array = JSONArray()
    // Entries are appended in list order, so an empty list caches "[]".
    profiles.forEach { profile ->
        array.put(
            JSONObject()
                .put("name", profile.id)
                .put("display_name", profile.displayName)
                .put("description", profile.description)
                .put("model", profile.model)
                // Kept where Wire.profile reads the color back.
                .put("ui_meta", JSONObject().put("hermes-bots", JSONObject().put("color", profile.color))),
        )
    }
    store.putCache(server.id, "profiles", array.toString())
}
