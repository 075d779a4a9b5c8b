// Stand-in for the self-hosted agent server's settings features, on both kinds of host: skills and
// memory documents as files of the profile's home (its path, the workspace folder), the profile's
// .env keys, the host's models, usage counted from the sessions that ran here, and plugins, which
// it records by identifier but does not fetch (no hub or Git host can be had here).
package com.obletec.hermex.stub

import com.obletec.hermex.data.ServerKind
import io.javalin.Javalin
import io.javalin.http.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/** A profile's home (the path its row reports), where its skills, memories, soul and .env live. */
fun StubState.home(profile: String): File = File(profileRow(profile).getString("path"))

class SettingsFeatures(private val state: StubState, private val kind: ServerKind) {
    /** Disabled skills, as "<profile>/<name>". */
    private val disabledSkills: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val plugins = ConcurrentHashMap<String, JSONObject>()

    fun register(app: Javalin) {
        skills(app)
        memory(app)
        environment(app)
        app.get("/api/usage") { ctx -> ctx.reply(usage(profile(ctx))) }
        if (kind == ServerKind.WEBUI) {
            app.get("/api/models") { ctx ->
                ctx.reply(JSONObject().put("default_model", MODEL).put("active_provider", PROVIDER).put("groups", JSONArray()
                    .put(JSONObject().put("provider_id", PROVIDER).put("name", "Stand-in").put("models", JSONArray().put(MODEL)))))
            }
        } else plugins(app)
    }

    /** The profile a request names; a legacy host uses its active one. */
    private fun profile(ctx: Context) = ctx.queryParam("profile") ?: state.activeProfile

    private fun skillFiles(profile: String): List<File> =
        File(state.home(profile), "skills").walk().filter { it.name == "SKILL.md" }.sortedBy { it.parentFile.name }.toList()

    private fun skill(profile: String, name: String): File =
        skillFiles(profile).firstOrNull { it.parentFile.name == name } ?: throw Refusal(404, "No skill $name.")

    private fun skills(app: Javalin) {
        app.get("/api/skills") { ctx ->
            val profile = profile(ctx)
            val rows = skillFiles(profile).map { file ->
                val front = frontMatter(file.readText())
                val folder = file.parentFile
                val off = "$profile/${folder.name}" in disabledSkills
                JSONObject().put("name", folder.name).put("description", front["description"].orEmpty())
                    .put("category", front["category"] ?: folder.parentFile.name.takeIf { it != "skills" }.orEmpty())
                    .apply { if (kind == ServerKind.WEBUI) put("disabled", off) else put("enabled", !off) }
            }
            ctx.reply(JSONObject().put("skills", JSONArray(rows)))
        }
        app.get("/api/skills/content") { ctx ->
            ctx.reply(JSONObject().put("content", skill(profile(ctx), ctx.queryParam("name").orEmpty()).readText()))
        }
        val toggle = { ctx: Context ->
            val body = ctx.bodyJson()
            val profile = body.optString("profile").ifBlank { state.activeProfile }
            val name = skill(profile, body.getString("name")).parentFile.name
            if (body.getBoolean("enabled")) disabledSkills -= "$profile/$name" else disabledSkills += "$profile/$name"
            ctx.reply(JSONObject().put("ok", true).put("name", name).put("enabled", body.getBoolean("enabled")))
        }
        if (kind == ServerKind.WEBUI) app.post("/api/skills/toggle", toggle) else app.put("/api/skills/toggle", toggle)
    }

    /** The `key: value` lines between a leading pair of `---` lines. */
    private fun frontMatter(text: String): Map<String, String> {
        val lines = text.lines()
        if (lines.firstOrNull()?.trim() != "---") return emptyMap()
        return lines.drop(1).takeWhile { it.trim() != "---" }.filter { ':' in it }
            .associate { it.substringBefore(':').trim() to it.substringAfter(':').trim().trim('"') }
    }

    /** A path inside the workspace, by a path relative to it or absolute inside it. */
    private fun inside(path: String): File {
        val file = (if (File(path).isAbsolute) File(path) else File(state.workspace, path)).canonicalFile
        if (path.isBlank() || !file.toPath().startsWith(state.workspace.toPath())) throw Refusal(403, "This path is outside the workspace.")
        return file
    }

    private fun memory(app: Javalin) {
        if (kind == ServerKind.WEBUI) {
            app.get("/api/memory") { ctx ->
                val home = state.home(state.activeProfile)
                ctx.reply(JSONObject().put("memory", read(File(home, "memories/MEMORY.md")))
                    .put("user", read(File(home, "memories/USER.md"))).put("soul", read(File(home, "SOUL.md"))))
            }
            app.post("/api/memory/write") { ctx ->
                val body = ctx.bodyJson()
                val file = when (body.getString("section")) {
                    "memory" -> "memories/MEMORY.md"
                    "user" -> "memories/USER.md"
                    "soul" -> "SOUL.md"
                    else -> throw Refusal(400, "No memory section ${body.getString("section")}.")
                }
                File(state.home(state.activeProfile), file).apply { parentFile.mkdirs() }.writeText(body.getString("content"))
                ctx.reply(JSONObject().put("ok", true))
            }
            return
        }
        app.get("/api/config") { ctx ->
            ctx.reply(JSONObject().put("model", MODEL).put("memory", JSONObject().put("memory_enabled", true)
                .put("user_profile_enabled", true).put("memory_char_limit", 2200).put("user_char_limit", 1375)))
        }
        app.get("/api/profiles/{name}/soul") { ctx -> ctx.reply(JSONObject().put("content", read(soul(ctx)))) }
        app.put("/api/profiles/{name}/soul") { ctx ->
            soul(ctx).apply { parentFile.mkdirs() }.writeText(ctx.bodyJson().getString("content"))
            ctx.reply(JSONObject().put("ok", true))
        }
        app.post("/api/fs/write-text") { ctx ->
            val body = ctx.bodyJson()
            val file = inside(body.getString("path"))
            if (file.parentFile?.isDirectory != true) throw Refusal(400, "Parent directory does not exist.")
            file.writeText(body.getString("content"))
            ctx.reply(JSONObject().put("ok", true).put("path", file.path).put("size", file.length()))
        }
        app.post("/api/files/mkdir") { ctx ->
            val folder = inside(ctx.bodyJson().getString("path"))
            if (!folder.isDirectory && !folder.mkdirs()) throw Refusal(400, "The folder could not be made.")
            ctx.reply(JSONObject().put("ok", true).put("path", folder.path))
        }
    }

    private fun soul(ctx: Context): File {
        val name = ctx.pathParam("name")
        if (name !in state.profiles) throw Refusal(404, "No profile $name on this host.")
        return File(state.home(name), "SOUL.md")
    }

    private fun read(file: File) = if (file.isFile) file.readText() else ""

    private fun env(profile: String) = File(state.home(profile), ".env")

    /** The profile's .env as ordered name → value pairs. */
    private fun keys(profile: String): LinkedHashMap<String, String> = LinkedHashMap<String, String>().apply {
        env(profile).takeIf { it.isFile }?.readLines()?.map { it.trim() }
            ?.filter { '=' in it && !it.startsWith("#") }?.forEach { put(it.substringBefore('=').trim(), it.substringAfter('=')) }
    }

    private fun environment(app: Javalin) {
        app.get("/api/env") { ctx ->
            ctx.reply(JSONObject().put("keys", JSONArray(keys(profile(ctx)).map { (name, value) ->
                JSONObject().put("name", name).put("is_set", value.isNotEmpty()).put("preview", "«redacted:${value.length} characters»")
            })))
        }
        app.put("/api/env") { ctx ->
            val body = ctx.bodyJson()
            val name = body.getString("key")
            if (!Regex("[A-Za-z_][A-Za-z0-9_]*").matches(name)) throw Refusal(400, "$name is not a variable name.")
            val profile = body.optString("profile").ifBlank { state.activeProfile }
            save(profile, keys(profile).apply { put(name, body.getString("value").replace("\n", "")) })
            ctx.reply(JSONObject().put("ok", true).put("key", name))
        }
        app.delete("/api/env") { ctx ->
            val body = ctx.bodyJson()
            val profile = body.optString("profile").ifBlank { state.activeProfile }
            val keys = keys(profile)
            if (keys.remove(body.optString("key")) == null) throw Refusal(404, "No key ${body.optString("key")} in this profile.")
            save(profile, keys)
            ctx.reply(JSONObject().put("ok", true))
        }
    }

    private fun save(profile: String, keys: Map<String, String>) {
        env(profile).apply { parentFile.mkdirs() }.writeText(keys.entries.joinToString("") { "${it.key}=${it.value}\n" })
    }

    /** Tokens counted as the agent counts them (words of each prompt and reply), by model, priced at [RATES]. */
    private fun usage(profile: String): JSONObject {
        val chats = state.chats.values.filter { it.profile == profile }
        fun words(chat: Chat, role: String) = chat.history().filter { it.optString("role") == role }
            .sumOf { it.optString("content").split(Regex("\\s+")).count(String::isNotBlank) }
        val models = chats.filter { words(it, "assistant") > 0 }.groupBy { it.model }.map { (model, group) ->
            val input = group.sumOf { words(it, "user") }
            val output = group.sumOf { words(it, "assistant") }
            JSONObject().put("model", model).put("sessions", group.size).put("input_tokens", input).put("output_tokens", output)
                .put("estimated_cost_usd", (input * RATES.first + output * RATES.second) / 1_000_000)
        }
        return JSONObject().put("sessions", models.sumOf { it.getInt("sessions") })
            .put("input_tokens", models.sumOf { it.getInt("input_tokens") }).put("output_tokens", models.sumOf { it.getInt("output_tokens") })
            .put("estimated_cost_usd", models.sumOf { it.getDouble("estimated_cost_usd") }).put("models", JSONArray(models))
    }

    private fun plugins(app: Javalin) {
        app.get("/api/dashboard/plugins/hub") { ctx ->
            ctx.reply(JSONObject().put("plugins", JSONArray(plugins.values.sortedBy { it.getString("name") })))
        }
        app.post("/api/dashboard/agent-plugins/install") { ctx ->
            val body = ctx.bodyJson()
            val identifier = body.optString("identifier").trim()
            val name = identifier.trimEnd('/').substringAfterLast('/').removeSuffix(".git")
            if (!Regex("[A-Za-z0-9][A-Za-z0-9._-]*").matches(name)) {
                return@post ctx.reply(JSONObject().put("ok", false).put("error", "$identifier is not a hub slug or Git URL."))
            }
            if (plugins.containsKey(name) && !body.optBoolean("force")) {
                return@post ctx.reply(JSONObject().put("ok", false).put("error", "$name is already installed."))
            }
            plugins[name] = JSONObject().put("name", name).put("description", "Installed from $identifier.")
                .put("source", if ("://" in identifier || identifier.endsWith(".git")) "git" else "hub")
                .put("runtime_status", if (body.optBoolean("enable")) "enabled" else "disabled")
            ctx.reply(JSONObject().put("ok", true).put("name", name))
        }
        app.post("/api/dashboard/agent-plugins/{name}/{action}") { ctx ->
            val plugin = plugins[ctx.pathParam("name")] ?: throw Refusal(404, "No plugin ${ctx.pathParam("name")}.")
            val status = when (ctx.pathParam("action")) {
                "enable" -> "enabled"
                "disable" -> "disabled"
                else -> throw Refusal(404, "Plugins are enabled or disabled.")
            }
            plugin.put("runtime_status", status)
            ctx.reply(JSONObject().put("ok", true).put("name", plugin.getString("name")).put("runtime_status", status))
        }
        app.get("/api/plugins/hermex-push/capabilities") { ctx ->
            val push = plugins["hermex-push"]?.takeIf { it.optString("runtime_status") == "enabled" }
                ?: throw Refusal(404, "hermex-push is not running.")
            ctx.reply(JSONObject().put("plugin_version", push.optString("version")).put("routes", JSONArray().put(ctx.path())))
        }
    }

    private companion object {
        const val PROVIDER = "stand-in"
        /** Dollars per million input and output tokens of the stand-in's model. */
        val RATES = 0.5 to 1.5
    }
}
