package com.obletec.hermex.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's saved settings in its private storage: the servers and the active one, display
 * preferences, drafts per server and conversation, each server's offline cache and its
 * phone-browser trust.
 */
class SecureStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("hermex-store", Context.MODE_PRIVATE)

    fun servers(): List<ServerConfig> = Wire.objects(JSONArray(preferences.getString("servers", "[]"))).map { row ->
        val headers = row.optJSONObject("headers") ?: JSONObject()
        ServerConfig(
            id = row.getString("id"),
            name = row.optString("name"),
            url = row.optString("url"),
            username = row.optString("username"),
            password = row.optString("password"),
            kind = runCatching { ServerKind.valueOf(row.optString("kind")) }.getOrDefault(ServerKind.DIRECT),
            headers = headers.keys().asSequence().associateWith { headers.getString(it) },
            installId = row.optString("install_id").ifBlank { null },
            oauth = row.optJSONObject("oauth")?.let {
                BrowserCredential(it.optString("provider"), it.optString("user_id"), it.optString("refresh_token"))
            },
        )
    }

    fun activeId(): String? = preferences.getString("active", null)

    fun saveServers(servers: List<ServerConfig>, activeId: String?) {
        val rows = JSONArray()
        servers.forEach { server ->
            val row = JSONObject().put("id", server.id).put("name", server.name).put("url", server.url)
                .put("username", server.username).put("password", server.password).put("kind", server.kind.name)
                .put("headers", JSONObject(server.headers)).put("install_id", server.installId.orEmpty())
            server.oauth?.let {
                row.put("oauth", JSONObject().put("provider", it.provider).put("user_id", it.userId).put("refresh_token", it.refreshToken))
            }
            rows.put(row)
        }
        preferences.edit().putString("servers", rows.toString()).putString("active", activeId).apply()
    }

    /** Forgets everything kept for the server: its cache, drafts and browser trust. */
    fun removeServer(id: String) {
        val editor = preferences.edit()
        preferences.all.keys.filter { key -> listOf("cache", "draft", "trust").any { key.startsWith("$it:$id:") } }
            .forEach(editor::remove)
        editor.apply()
    }

    fun appearance(): String = preferences.getString("appearance", "dark") ?: "dark"

    fun setAppearance(value: String) = preferences.edit().putString("appearance", value).apply()

    fun activityDetails(): Boolean = preferences.getBoolean("activity_details", false)

    fun setActivityDetails(value: Boolean) = preferences.edit().putBoolean("activity_details", value).apply()

    fun draft(serverId: String, key: String): String? = preferences.getString("draft:$serverId:$key", null)

    /** An empty draft is removed rather than kept. */
    fun saveDraft(serverId: String, key: String, text: String) {
        val editor = preferences.edit()
        if (text.isEmpty()) editor.remove("draft:$serverId:$key") else editor.putString("draft:$serverId:$key", text)
        editor.apply()
    }

    fun cache(serverId: String, key: String): String? = preferences.getString("cache:$serverId:$key", null)

    fun putCache(serverId: String, key: String, value: String) = preferences.edit().putString("cache:$serverId:$key", value).apply()

    fun clearCache(serverId: String) {
        val editor = preferences.edit()
        preferences.all.keys.filter { it.startsWith("cache:$serverId:") }.forEach(editor::remove)
        editor.apply()
    }

    /** Trust holds for the server as it is configured now and the install id it reported. */
    fun phoneBrowserTrusted(server: ServerConfig, installId: String?): Boolean =
        PhoneBrowserTrust.matches(server, preferences.getString("trust:${server.id}:", null), installId)

    /** False when the server has no verified identity (install id) to trust. */
    fun setPhoneBrowserTrusted(server: ServerConfig, installId: String?, trusted: Boolean): Boolean {
        if (!trusted) {
            preferences.edit().remove("trust:${server.id}:").apply()
            return true
        }
        val fingerprint = PhoneBrowserTrust.fingerprint(server)
        if (fingerprint == null || installId.isNullOrBlank() || server.installId != installId) return false
        preferences.edit().putString("trust:${server.id}:", fingerprint).apply()
        return true
    }
}
