/*
 * Saves the bot editor's draft in four steps: it compares the host's current description and soul
 * with the loaded copy, sends only the changed fields to profiles.configure, updates the cached
 * details, and then pushes any title or color change through configureBotLook. Any exception
 * becomes the shared error text, and the saving flag is always reset afterwards.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import org.json.JSONObject

internal class BotEditorSaveAction(
    private val client: HermesClient,
    private val row: JSONObject,
    private val saved: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val details: MutableState<JSONObject?>,
    private val description: MutableState<String>,
    private val soul: MutableState<String>,
    private val title: MutableState<String>,
    private val color: MutableState<String>,
) {
    suspend fun save() {
        setSaving(saving, true); setError(error, null)
        try {
            // The loaded details are the baseline for both the conflict check and the change diff,
            // so saving cannot go ahead until they have arrived.
            val loaded = detailsOf(details) ?: throw IllegalStateException("Wait for the bot's settings to load.")
            val described = client.call("profiles.describe", body("name" to text(row, "name")))
            // Refuse to overwrite settings that were changed on the host since the editor loaded them.
            if (listOf("description", "soul").any { text(loaded, it) != text(described, it) }) {
                throw IllegalStateException("This bot's settings changed on the host. Close and reopen the editor to reload; your draft is still here.")
            }
            // The request always carries the name, so a length above 1 below means at least one
            // field changed. For example, editing only the soul gives two keys.
            val request = body("name" to text(row, "name"))
            if (descriptionOf(description) != text(loaded, "description")) {
                request.put("description", descriptionOf(description))
            }
            if (soulOf(soul) != text(loaded, "soul")) {
                request.put("soul", soulOf(soul))
            }
            if (request.length() > 1) {
                val response = client.call("profiles.configure", request)
                val applied = response.optJSONObject("applied") ?: JSONObject()
                // A field counts as saved only if the host lists it as applied. A missing applied
                // object counts as nothing applied.
                if ((request.has("description") && !flag(applied, "description")) ||
                    (request.has("soul") && !flag(applied, "soul"))
                ) {
                    throw IllegalStateException("Some settings could not be saved. Refresh before trying again.")
                }
                // The described copy is patched instead of fetched again, so the next conflict
                // check compares against the values just written.
                if (request.has("description")) {
                    described.put("description", descriptionOf(description))
                }
                if (request.has("soul")) {
                    described.put("soul", soulOf(soul))
                }
                setDetails(details, described)
            }
            // The color comparison ignores case, so changing only the letter case of the color
            // string does not trigger a look update.
            if (
                titleOf(title) != botTitle(row) ||
                !colorOf(color).equals(text(botLook(row), "color"), true)
            ) {
                configureBotLook(
                    client,
                    row,
                    body(
                        "title" to titleOf(title).trim(),
                        "color" to colorOf(color),
                        "shape" to text(botLook(row), "shape", "circle"),
                        "custom" to true,
                        "imageKind" to "shape",
                    ),
                )
            }
            saved()
        } catch (e: Exception) {
            setError(error, failure(e))
        } finally { setSaving(saving, false) }
    }
}

private fun soulOf(state: MutableState<String>): String = state.value

private fun setDetails(state: MutableState<JSONObject?>, value: JSONObject) {
    state.value = value
}

private fun titleOf(state: MutableState<String>): String = state.value

private fun colorOf(state: MutableState<String>): String = state.value
