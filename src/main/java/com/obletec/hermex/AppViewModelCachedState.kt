/*
 * Rebuilds a server's cached state from the store: the last profile name, "default" when unset,
 * then that profile's sessions and the profile list, both parsed from JSON arrays.
 */
package com.obletec.hermex

import com.obletec.hermex.data.Profile
import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.Session
import com.obletec.hermex.data.Wire

import org.json.JSONArray

// Restores the last profile, its cached sessions and the cached profile list.
internal suspend fun AppViewModel.cachedState(server: ServerConfig): Triple<String, List<Session>, List<Profile>> {
    val profile = store.cache(server.id, "lastProfile") ?: "default"
    val sessionsJson = store.cache(server.id, "sessions:$profile")?.let { JSONArray(it) }
    // Items for which Wire.session returns null are dropped, and a missing cache entry gives an
    // empty list.
    val sessions = sessionsJson?.let { Wire.objects(it).mapNotNull { obj -> Wire.session(obj, profile) } }.orEmpty()
    val profilesJson = store.cache(server.id, "profiles")?.let { JSONArray(it) }
    val profiles = profilesJson?.let { Wire.objects(it).mapNotNull { obj -> Wire.profile(obj) } }.orEmpty()
    return Triple(profile, sessions, profiles)
}
