// Stand-in for the agent server's profile management, which the app shows as bots: the gateway's
// profiles.* methods create, describe, configure, rename and delete a profile, each with its
// description, its instructions (its soul) and the looks that apps keep on it per namespace, each
// look with a revision that a write must name.
package com.obletec.hermex.stub

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class BotProfiles(private val state: StubState) {
    /** Per profile: description, soul, ui_meta and ui_meta_revisions. */
    private val details = ConcurrentHashMap<String, JSONObject>()

    private fun detail(name: String): JSONObject = details.getOrPut(name) {
        JSONObject().put("description", "").put("soul", "").put("ui_meta", JSONObject()).put("ui_meta_revisions", JSONObject())
    }

    /** A profile's row in profiles.list: the host's row with its description and looks. */
    fun row(name: String): JSONObject = synchronized(this) {
        val detail = detail(name)
        state.profileRow(name).put("description", detail.getString("description"))
            .put("ui_meta", detail.getJSONObject("ui_meta").copy())
            .put("ui_meta_revisions", detail.getJSONObject("ui_meta_revisions").copy())
    }

    /** The profiles.* methods; null for any other method. */
    fun call(method: String, p: JSONObject): JSONObject? = synchronized(this) {
        when (method) {
            "profiles.create" -> {
                val name = p.getString("name")
                if (!name.matches(NAME)) throw Refusal(400, "$name is not a valid profile name.")
                if (name in state.profiles) throw Refusal(409, "A profile named $name already exists.")
                state.profiles += name
                detail(name).put("description", p.optString("description")).put("soul", p.optString("soul"))
                JSONObject().put("profile", row(name))
            }
            "profiles.describe" -> {
                val detail = detail(profile(p))
                JSONObject().put("name", profile(p)).put("description", detail.getString("description")).put("soul", detail.getString("soul"))
            }
            "profiles.configure" -> {
                val name = profile(p)
                val detail = detail(name)
                val applied = JSONObject()
                for (key in listOf("description", "soul")) if (p.has(key)) applied.put(key, true).also { detail.put(key, p.getString(key)) }
                p.optJSONObject("ui_meta")?.let { meta ->
                    val expected = p.optJSONObject("ui_meta_expected_revisions") ?: JSONObject()
                    val revisions = detail.getJSONObject("ui_meta_revisions")
                    // A look written from a stale read is refused, whole.
                    val current = meta.keySet().all { expected.optInt(it, 0) == revisions.optInt(it, 0) }
                    if (current) meta.keySet().forEach {
                        detail.getJSONObject("ui_meta").put(it, meta.get(it))
                        revisions.put(it, revisions.optInt(it, 0) + 1)
                    }
                    applied.put("ui_meta", current)
                }
                JSONObject().put("applied", applied).put("profile", row(name))
            }
            "profiles.rename" -> {
                val name = profile(p)
                val newName = p.getString("new_name")
                if (name == "default") throw Refusal(400, "The default profile keeps its name.")
                if (!newName.matches(NAME)) throw Refusal(400, "$newName is not a valid profile name.")
                if (newName in state.profiles) throw Refusal(409, "A profile named $newName already exists.")
                state.profiles[state.profiles.indexOf(name)] = newName
                details.remove(name)?.let { details[newName] = it }
                state.chats.values.filter { it.profile == name }.forEach { it.profile = newName }
                if (state.activeProfile == name) state.activeProfile = newName
                JSONObject().put("profile", row(newName))
            }
            "profiles.delete" -> {
                val name = profile(p)
                if (name == "default") throw Refusal(400, "The default profile can't be deleted.")
                state.profiles.remove(name)
                details.remove(name)
                state.chats.values.removeIf { it.profile == name }
                JSONObject().put("ok", true)
            }
            else -> null
        }
    }

    private fun profile(p: JSONObject): String =
        p.getString("name").takeIf { it in state.profiles } ?: throw Refusal(404, "No profile ${p.getString("name")} on this host.")

    private companion object {
        val NAME = Regex("[a-z0-9][a-z0-9_-]{0,63}")
    }
}
