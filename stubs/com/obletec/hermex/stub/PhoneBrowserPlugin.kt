// Stand-in for the direct host's phone-browser plugin: a chat's phone registers under an
// authorization, takes the agent's browser commands one at a time (held open until one comes) and
// posts back each result, which the waiting agent turn reads.
package com.obletec.hermex.stub

import io.javalin.Javalin
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONObject

class PhoneBrowserPlugin(private val state: StubState) {
    /** A registered phone: the chat it controls for, its queued commands and the results awaited. */
    class Phone(val chatId: String) {
        val commands = LinkedBlockingQueue<JSONObject>()
        val results = ConcurrentHashMap<String, CompletableFuture<JSONObject>>()
    }

    private val phones = ConcurrentHashMap<String, Phone>()

    fun register(app: Javalin) {
        app.post("$BASE/register") { ctx ->
            val body = ctx.bodyJson()
            val chat = state.chat(body.getString("stored_session_id"))
            phones[body.getString("authorization")] = Phone(chat.id)
            ctx.reply(JSONObject().put("ok", true))
        }
        app.post("$BASE/next") { ctx ->
            val command = phone(ctx.bodyJson()).commands.poll(POLL_SECONDS, TimeUnit.SECONDS)
            ctx.reply(JSONObject().put("command", command ?: JSONObject.NULL))
        }
        app.post("$BASE/result") { ctx ->
            val body = ctx.bodyJson()
            val waiting = phone(body).results.remove(body.getString("id")) ?: throw Refusal(404, "No browser command ${body.getString("id")} is waiting.")
            waiting.complete(body.optJSONObject("result") ?: JSONObject())
            ctx.reply(JSONObject().put("ok", true))
        }
        app.post("$BASE/unregister") { ctx ->
            phones.remove(ctx.bodyJson().getString("authorization"))
            ctx.reply(JSONObject().put("ok", true))
        }
    }

    private fun phone(body: JSONObject): Phone =
        phones[body.getString("authorization")] ?: throw Refusal(403, "This browser authorization is not registered.")

    /** Sends [tool] to the phone registered under [authorization] for [chat]; null when none is, or once [stopped]. */
    fun command(authorization: String, chat: Chat, tool: String, params: JSONObject, stopped: () -> Boolean): JSONObject? {
        val phone = phones[authorization]?.takeIf { it.chatId == chat.id } ?: return null
        val id = state.nextId("browser")
        val result = CompletableFuture<JSONObject>().also { phone.results[id] = it }
        phone.commands += JSONObject().put("id", id).put("tool", tool).put("params", params)
        try {
            while (!stopped() && phones[authorization] === phone) {
                try {
                    return result.get(100, TimeUnit.MILLISECONDS)
                } catch (e: TimeoutException) {
                    continue
                }
            }
            return null
        } finally {
            phone.results.remove(id)
        }
    }

    private companion object {
        const val BASE = "/api/plugins/sommohermes-phone-browser"
        const val POLL_SECONDS = 10L
    }
}
