// Stand-in for the agent (an LLM) behind the self-hosted agent server, which is not rebuilt: one
// turn answers a prompt from its own words, word by word, with a thinking delta, a title and a
// usage figure; it reads the workspace files the prompt names through a tool call and cites them
// as MEDIA:<path>; `run <command>` asks for approval first, a prompt ending in `?` asks a question
// whose choices come from the prompt, a prompt that mentions a secret asks for one, and a prompt that
// carries a phone-browser authorization works the phone's browser through its plugin.
package com.obletec.hermex.stub

import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONArray
import org.json.JSONObject

/** Where a turn's events and requests go; each host kind puts them on its own wire. */
interface Output {
    fun emit(type: String, payload: JSONObject)
    fun asked(ask: Ask)
    fun settled(ask: Ask)
}

/** A request to the user (approval, clarify or secret) that a turn waits on. */
class Ask(val id: String, val method: String, val params: JSONObject) {
    val answer = CompletableFuture<JSONObject>()
}

class Turn(private val state: StubState, val chat: Chat, val prompt: String, val out: Output) : Runnable {
    @Volatile var cancelled = false
    val steers = ConcurrentLinkedQueue<String>()
    val started = now()
    val reply = StringBuffer()
    private val tools = JSONArray()
    private val toolRows = mutableListOf<JSONObject>()

    override fun run() {
        try {
            chat.add(message("user", prompt))
            out.emit("session.info", JSONObject().put("running", true))
            out.emit("message.start", JSONObject())
            val words = prompt.trim().split(Regex("\\s+"))
            val thinking = "The prompt has ${words.size} words."
            out.emit("thinking.delta", JSONObject().put("text", thinking))
            val notes = mutableListOf<String>()
            if (prompt.startsWith("run ")) notes += command(prompt.removePrefix("run ").trim())
            for (file in words.mapNotNull(::workspaceFile).distinct()) if (!cancelled) notes += read(file)
            if (prompt.trimEnd().endsWith("?") && !cancelled) notes += clarify()
            if (Regex("\\bsecret\\b", RegexOption.IGNORE_CASE).containsMatchIn(prompt) && !cancelled) notes += secret(words)
            Regex("authorization=([0-9a-f-]{36})").find(prompt)?.let { if (!cancelled) notes += browse(it.groupValues[1], words) }
            for (word in words + notes.flatMap { it.split(' ') }) {
                while (!cancelled) steers.poll()?.split(' ')?.forEach(::say) ?: break
                if (cancelled) break
                say(word)
                Thread.sleep(WORD_DELAY_MS)
            }
            finish(words.size, thinking)
        } catch (e: InterruptedException) {
            return
        } catch (e: Exception) {
            out.emit("error", JSONObject().put("message", "The agent failed: ${e.message}"))
            state.turnEnded(this)
        }
    }

    private fun say(word: String) {
        val piece = if (reply.isEmpty()) word else " $word"
        reply.append(piece)
        out.emit("message.delta", JSONObject().put("text", piece))
    }

    private fun finish(promptWords: Int, thinking: String) {
        val text = reply.toString()
        if (tools.length() > 0) chat.add(message("assistant", "").put("tool_calls", tools))
        toolRows.forEach(chat::add)
        chat.add(message("assistant", text).put("reasoning", thinking))
        val replyWords = text.split(' ').count { it.isNotBlank() }
        val usage = JSONObject().put("input_tokens", promptWords).put("output_tokens", replyWords)
            .put("total_tokens", promptWords + replyWords)
        out.emit("session.usage", usage)
        if (chat.title.isBlank()) {
            chat.title = prompt.trim().split(Regex("\\s+")).take(6).joinToString(" ")
            out.emit("session.title", JSONObject().put("title", chat.title))
        }
        out.emit("message.complete", JSONObject().put("text", text).put("usage", usage)
            .put("status", if (cancelled) "interrupted" else "complete"))
        state.turnEnded(this)
    }

    private fun message(role: String, content: String) = JSONObject().put("id", state.nextId("m"))
        .put("role", role).put("content", content).put("timestamp", now())

    /** A file of the workspace that a word of the prompt names (an upload reference such as @file:<path> too). */
    private fun workspaceFile(word: String): File? {
        val path = word.removePrefix("@file:").trim('"', '\'', '`', '(', ')', '[', ']', ',', ';', '!', '?').trimEnd('.', ':')
        if (path.isBlank()) return null
        return runCatching { state.file(path) }.getOrNull()
    }

    private fun tool(name: String, args: JSONObject, work: () -> JSONObject): JSONObject {
        val id = state.nextId("tool")
        out.emit("tool.start", JSONObject().put("tool_id", id).put("name", name).put("args", args))
        val result = work()
        out.emit("tool.complete", JSONObject().put("tool_id", id).put("name", name).put("args", args).put("result", result))
        tools.put(JSONObject().put("id", id).put("function", JSONObject().put("name", name).put("arguments", args.toString())))
        toolRows += message("tool", result.optString("output")).put("tool_call_id", id)
        return result
    }

    private fun read(file: File): String {
        tool("read_file", JSONObject().put("path", file.path)) {
            val bytes = file.readBytes()
            val text = if (bytes.any { it == 0.toByte() }) "${bytes.size} bytes" else String(bytes).take(4000)
            JSONObject().put("output", text)
        }
        return "MEDIA:${file.path}"
    }

    /** Runs [command] in the session's folder once the user allows it. */
    private fun command(command: String): String {
        val choice = ask("approval", JSONObject().put("command", command)
            .put("description", "The agent wants to run a command in ${chat.cwd}.")
            .put("choices", JSONArray(listOf("once", "session", "always", "deny"))))?.optString("choice")
        if (choice == null || choice == "deny") return "Did not run $command: ${choice ?: "no answer"}."
        val result = tool("terminal", JSONObject().put("command", command)) {
            val log = File.createTempFile("stub-command", ".log")
            try {
                val process = ProcessBuilder("sh", "-c", command)
                    .directory(File(chat.cwd).takeIf { it.isDirectory } ?: state.workspace)
                    .redirectErrorStream(true).redirectOutput(log).start()
                val done = process.waitFor(30, TimeUnit.SECONDS)
                if (!done) process.destroyForcibly()
                JSONObject().put("output", log.readText().take(4000)).put("exit_code", if (done) process.exitValue() else 124)
            } finally {
                log.delete()
            }
        }
        return "Ran $command (exit ${result.optInt("exit_code")}): ${result.optString("output").trim().take(200)}"
    }

    /** Asks the prompt back, offering the alternatives it names ("tea, coffee or water?"), else its words. */
    private fun clarify(): String {
        val parts = prompt.trim().removeSuffix("?").split(Regex(",|\\s+or\\s+")).map { it.trim() }.filter { it.isNotEmpty() }
        val choices = if (parts.size >= 2) listOf(parts[0].split(' ').last()) + parts.drop(1)
        else prompt.removeSuffix("?").split(Regex("\\W+")).filter { it.length > 2 }.distinct().take(4)
        val answer = ask("clarify", JSONObject().put("question", prompt.trim()).put("choices", JSONArray(choices)))
            ?: return ""
        return "You answered ${answer.opt("answer")?.takeIf { it != JSONObject.NULL } ?: "nothing"}."
    }

    private fun secret(words: List<String>): String {
        val name = words.map { it.trim('.', ',', '?', '!') }.firstOrNull { it.matches(Regex("[A-Z][A-Z0-9_]{2,}")) } ?: "SECRET"
        val value = ask("secret", JSONObject().put("prompt", "Enter the value of $name.").put("env_var", name))
            ?.optString("value") ?: return ""
        return if (value.isEmpty()) "No value was given for $name." else "Received $name (${value.length} characters)."
    }

    /** Works the phone's browser through its plugin: opens the first web address the prompt names, else reads the page. */
    private fun browse(authorization: String, words: List<String>): String {
        val url = words.firstOrNull { it.startsWith("http://") || it.startsWith("https://") }?.trimEnd('.', ',')
        val action = if (url != null) "browser_navigate" else "browser_snapshot"
        val params = if (url != null) JSONObject().put("url", url) else JSONObject()
        val result = tool("phone_browser", params.copy().put("action", action)) {
            JSONObject().put("output", state.phoneBrowser.command(authorization, chat, action, params) { cancelled }?.toString()
                ?: "No phone browser is connected.")
        }
        return "The phone browser answered: ${result.optString("output")}"
    }

    /** Waits for the user's answer; null once the turn is stopped. */
    private fun ask(method: String, params: JSONObject): JSONObject? {
        val ask = Ask(state.nextId("req"), method, params)
        chat.asks[ask.id] = ask
        out.asked(ask)
        try {
            while (!cancelled) {
                try {
                    return ask.answer.get(100, TimeUnit.MILLISECONDS)
                } catch (e: TimeoutException) {
                    continue
                }
            }
            return null
        } finally {
            chat.asks.remove(ask.id)
            out.settled(ask)
        }
    }

    private companion object {
        const val WORD_DELAY_MS = 40L
    }
}
