package com.obletec.hermex.ui.features

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

fun botLook(row: JSONObject): JSONObject =
    row.optJSONObject("ui_meta")?.optJSONObject("hermes-bots") ?: JSONObject()

fun botTitle(row: JSONObject): String =
    botLook(row).text("title").ifBlank {
        // The profile named "default" is titled "Hermes".
        row.text("display_name").ifBlank { row.text("name").let { if (it == "default") "Hermes" else it } }
    }

/**
 * For example, "Café Bot!" becomes "cafe-bot". The result can still fail validProfileName, for
 * example "_x" or "root".
 */
fun profileSlug(title: String): String =
    Normalizer.normalize(title, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase(Locale.ROOT)
        .replace("[^a-z0-9_]+".toRegex(), "-")
        .trim('-').take(64)

/**
 * Allows 1 to 64 characters starting with a letter or digit, and rejects reserved names.
 */
fun validProfileName(name: String): Boolean =
    name.matches(Regex("[a-z0-9][a-z0-9_-]{0,63}")) && name !in setOf("hermes", "default", "test", "tmp", "root", "sudo")

suspend fun configureBotLook(client: HermesClient, row: JSONObject, updates: JSONObject) {
    // Copies the stored look through a string so the merge below never mutates the object held
    // inside row.
    val look = JSONObject(botLook(row).toString())
    // Shallow merge: keys in updates replace stored ones, and all other stored keys are kept.
    updates.keys().forEach { key -> look.put(key, updates.opt(key)) }
    val revisions = row.optJSONObject("ui_meta_revisions")
    val result = client.call("profiles.configure", body(
        "name" to row.text("name"),
        "ui_meta" to body("hermes-bots" to look),
        "ui_meta_expected_revisions" to body("hermes-bots" to (revisions?.optInt("hermes-bots", 0) ?: 0)),
    )) as JSONObject
    val applied = result.optJSONObject("applied")
    // A missing or false applied.ui_meta is treated as the bot having been changed elsewhere.
    if (applied == null || !applied.flag("ui_meta")) error("This bot changed on the host. Refresh the list before trying again.")
}

@Composable
fun FeatureBotFace(row: JSONObject, size: Int = 40) {
    val colorText = botLook(row).text("color", "#A8F0CA")
    // Falls back to the default face colour when the stored value can't be parsed.
    val faceColor = remember(colorText) {
        runCatching { Color(android.graphics.Color.parseColor(colorText)) }.getOrDefault(Color(0xFFA8F0CA))
    }
    Canvas(Modifier.size(size.dp)) {
        drawCircle(faceColor)
        val eyeColor = Color(0xFF10221A)
        drawRoundRect(
            eyeColor,
            Offset(this.size.width * 0.36f, this.size.height * 0.34f),
            Size(this.size.width * 0.075f, this.size.height * 0.24f),
            CornerRadius(8f, 8f),
        )
        drawRoundRect(
            eyeColor,
            Offset(this.size.width * 0.55f, this.size.height * 0.34f),
            Size(this.size.width * 0.075f, this.size.height * 0.24f),
            CornerRadius(8f, 8f),
        )
    }
}
