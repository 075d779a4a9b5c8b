// Stand-in for the agent server's workspace endpoints: folder listings and text reads over the
// stand-in's workspace folder (direct host: /api/fs/*; legacy host: /api/list and /api/file, from a
// session's folder), and the git review endpoints over a real repository there, where the `git`
// command does the work.
package com.obletec.hermex.stub

import io.javalin.Javalin
import io.javalin.http.Context
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class WorkspaceFiles(private val state: StubState) {
    fun direct(app: Javalin) {
        app.get("/api/fs/list") { ctx -> ctx.reply(list(folder(ctx.queryParam("path").orEmpty()))) }
        app.get("/api/fs/read-text") { ctx -> ctx.reply(read(state.file(ctx.queryParam("path").orEmpty()), "text")) }
        app.get("/api/git/review/status") { ctx ->
            val top = top(ctx) ?: return@get ctx.reply(JSONObject().put("is_repo", false).put("files", JSONArray()))
            val branch = git(top, "rev-parse", "--abbrev-ref", "HEAD").trim()
            val files = if (ctx.queryParam("scope") == "branch") {
                base(top)?.let { numstat(git(top, "diff", "--numstat", "$it...HEAD"), false) }.orEmpty()
            } else uncommitted(top)
            ctx.reply(JSONObject().put("is_repo", true).put("branch", branch).put("files", JSONArray(files.values)))
        }
        app.get("/api/git/file-diff") { ctx ->
            val top = repository(ctx)
            val file = member(top, ctx.queryParam("file").orEmpty())
            val diff = if (tracked(top, file)) git(top, "diff", "HEAD", "--", file)
            else git(top, listOf("diff", "--no-index", "--", "/dev/null", file), setOf(0, 1))
            ctx.reply(JSONObject().put("diff", diff))
        }
        app.get("/api/git/review/diff") { ctx ->
            val top = repository(ctx)
            val file = member(top, ctx.queryParam("file").orEmpty())
            ctx.reply(JSONObject().put("diff", base(top)?.let { git(top, "diff", "$it...HEAD", "--", file) }.orEmpty()))
        }
        app.post("/api/git/review/stage") { ctx -> change(ctx) { top, file -> git(top, "add", "--", file) } }
        app.post("/api/git/review/unstage") { ctx ->
            change(ctx) { top, file -> if (head(top)) git(top, "reset", "-q", "--", file) else git(top, "rm", "-q", "--cached", "--", file) }
        }
        app.post("/api/git/review/revert") { ctx ->
            change(ctx) { top, file ->
                if (tracked(top, file)) git(top, "checkout", "HEAD", "--", file)
                else {
                    git(top, "rm", "-q", "--cached", "--ignore-unmatch", "--", file)
                    File(top, file).delete()
                }
            }
        }
        app.post("/api/git/review/commit") { ctx ->
            val body = ctx.bodyJson()
            val top = repository(body.optString("path"))
            val message = body.optString("message").ifBlank { throw Refusal(400, "A commit needs a message.") }
            git(top, "-c", "user.name=Hermes agent", "-c", "user.email=agent@localhost", "commit", "-q", "-m", message)
            ctx.reply(JSONObject().put("ok", true).put("commit", git(top, "rev-parse", "HEAD").trim()))
        }
        app.get("/api/git/branches") { ctx ->
            val top = repository(ctx)
            ctx.reply(JSONObject().put("branches", JSONArray(git(top, "branch", "--format=%(refname:short)").lines().filter { it.isNotBlank() }))
                .put("current", git(top, "rev-parse", "--abbrev-ref", "HEAD").trim()))
        }
    }

    fun legacy(app: Javalin) {
        app.get("/api/list") { ctx -> ctx.reply(list(folder(File(session(ctx), ctx.queryParam("path") ?: ".").path))) }
        app.get("/api/file") { ctx ->
            val file = File(session(ctx), ctx.queryParam("path").orEmpty())
            ctx.reply(read(state.file(file.path), "content"))
        }
    }

    private fun session(ctx: Context) = File(state.chat(ctx.queryParam("session_id").orEmpty()).cwd)

    /** A folder of the workspace, by a path relative to it or absolute inside it. */
    private fun folder(path: String): File {
        val folder = (if (File(path).isAbsolute) File(path) else File(state.workspace, path)).canonicalFile
        if (!folder.toPath().startsWith(state.workspace.toPath())) throw Refusal(403, "This path is outside the workspace.")
        if (!folder.isDirectory) throw Refusal(404, "No folder $path in the workspace.")
        return folder
    }

    /** A folder's entries; a link whose target lies outside the workspace is marked so. */
    private fun list(folder: File) = JSONObject().put("path", folder.path).put("entries", JSONArray(
        folder.listFiles().orEmpty().sortedBy { it.name }.map { file ->
            JSONObject().put("name", file.name).put("is_dir", file.isDirectory).put("size", if (file.isFile) file.length() else 0)
                .put("target_outside_workspace", Files.isSymbolicLink(file.toPath()) &&
                    !file.canonicalFile.toPath().startsWith(state.workspace.toPath()))
        }))

    /** A file's text under [key], or null for a binary file; text past 256 KiB is cut and marked truncated. */
    private fun read(file: File, key: String): JSONObject {
        val bytes = file.readBytes()
        val binary = bytes.take(8000).any { it == 0.toByte() }
        val reply = JSONObject().put("path", file.path).put("size", bytes.size).put("binary", binary)
            .put("truncated", !binary && bytes.size > TEXT_LIMIT)
        return reply.put(key, if (binary) JSONObject.NULL else String(bytes.copyOf(minOf(bytes.size, TEXT_LIMIT))))
    }

    private fun top(ctx: Context): File? = top(ctx.queryParam("path").orEmpty())

    private fun top(path: String): File? {
        val folder = folder(path)
        return runCatching { File(git(folder, "rev-parse", "--show-toplevel").trim()).canonicalFile }.getOrNull()
            ?.takeIf { it.toPath().startsWith(state.workspace.toPath()) }
    }

    private fun repository(ctx: Context) = repository(ctx.queryParam("path").orEmpty())

    private fun repository(path: String) = top(path) ?: throw Refusal(400, "The selected workspace has no repository.")

    /** A path of the repository, relative to its top folder, that stays inside it. */
    private fun member(top: File, file: String): String {
        if (file.isBlank() || !File(top, file).canonicalFile.toPath().startsWith(top.toPath())) {
            throw Refusal(403, "This file is outside the repository.")
        }
        return file
    }

    private fun change(ctx: Context, action: (File, String) -> Unit) {
        val body = ctx.bodyJson()
        val top = repository(body.optString("path"))
        action(top, member(top, body.optString("file")))
        ctx.reply(JSONObject().put("ok", true))
    }

    private fun head(top: File) = git(top, listOf("rev-parse", "--verify", "-q", "HEAD"), setOf(0, 1)).isNotBlank()

    private fun tracked(top: File, file: String) = head(top) && runCatching { git(top, "cat-file", "-e", "HEAD:$file") }.isSuccess

    /** Where this branch left the main branch; null on the main branch itself. */
    private fun base(top: File): String? {
        val branch = git(top, "rev-parse", "--abbrev-ref", "HEAD").trim()
        val main = listOf("main", "master").firstOrNull { it != branch && runCatching { git(top, "rev-parse", "--verify", "-q", it) }.isSuccess }
        return main?.let { git(top, "merge-base", it, "HEAD").trim() }
    }

    /** Changed files, staged first: staged changes, then unstaged ones and new files. */
    private fun uncommitted(top: File): Map<String, JSONObject> {
        val staged = if (head(top)) numstat(git(top, "diff", "--cached", "--numstat"), true)
        else git(top, "ls-files", "--cached").lines().filter { it.isNotBlank() }.associateWith { entry(it, true, File(top, it)) }
        val unstaged = numstat(git(top, "diff", "--numstat"), false).filterKeys { it !in staged }
        val added = git(top, "ls-files", "--others", "--exclude-standard").lines().filter { it.isNotBlank() }
            .associateWith { entry(it, false, File(top, it)) }
        return staged + unstaged + added
    }

    private fun entry(path: String, staged: Boolean, file: File) =
        JSONObject().put("path", path).put("staged", staged).put("added", runCatching { file.readLines().size }.getOrDefault(0)).put("removed", 0)

    private fun numstat(output: String, staged: Boolean): Map<String, JSONObject> = output.lines().filter { it.isNotBlank() }.associate { line ->
        val (added, removed, path) = line.split('\t', limit = 3)
        path to JSONObject().put("path", path).put("staged", staged)
            .put("added", added.toIntOrNull() ?: 0).put("removed", removed.toIntOrNull() ?: 0)
    }

    private fun git(folder: File, vararg args: String) = git(folder, args.toList(), setOf(0))

    /** Runs git in [folder]; an exit code outside [ok] is refused with git's own message. */
    private fun git(folder: File, args: List<String>, ok: Set<Int>): String {
        val process = ProcessBuilder(listOf("git", "-C", folder.path) + args).redirectInput(ProcessBuilder.Redirect.from(File("/dev/null"))).start()
        val error = StringBuilder()
        val reader = Thread { error.append(process.errorStream.bufferedReader().readText()) }.apply { start() }
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor(30, TimeUnit.SECONDS)
        reader.join()
        if (process.exitValue() !in ok) throw Refusal(400, error.toString().trim().ifBlank { "git ${args.first()} failed." })
        return output
    }

    private companion object {
        const val TEXT_LIMIT = 256 * 1024
    }
}
