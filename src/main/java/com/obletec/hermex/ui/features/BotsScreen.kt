/*
 * Lists, sorts, creates, edits, renames, deletes and groups bot profiles on a Hermes host, working
 * on JSON rows from client calls named profiles.list, describe, configure, rename and delete. Each
 * row's display data sits in its ui_meta "hermes-bots" object: botLook reads it, botTitle derives
 * a label from it, and configureBotLook merges changes into a copy and sends it with an expected
 * revision. BotsManageScreen owns the list and a reload counter, and passes its MutableState
 * holders to the dialogs and actions. Those actions bump the counter to run the single load effect
 * again. A dialog shows while its holder is non-null, and each create or save is launched on the
 * screen's or dialog's coroutine scope.
 */
package com.obletec.hermex.ui.features

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.HermesClient
import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Reads ui_meta, then its "hermes-bots" entry; if either level is missing it returns a new empty
 * JSONObject, so callers never need a null check. Writing to that fallback object does not change
 * the row.
 */
fun botLook(row: JSONObject): JSONObject =
    row.optJSONObject("ui_meta")?.optJSONObject("hermes-bots") ?: JSONObject()

/**
 * Both this extension and the top-level botLook compile to a static method taking one JSONObject,
 * so the JVM name keeps their signatures apart.
 */
@JvmName("lookOf")
fun JSONObject.botLook(): JSONObject = botLook(this)

/**
 * Picks the first non-blank of the look's "title", the row's "display_name", then "name". A name
 * of "default" is shown as "Hermes". For example, a row named "default" with a blank title and
 * display name yields "Hermes", and a row with display_name "Scout" yields "Scout".
 */
fun botTitle(row: JSONObject): String =
    botLook(row).text("title").ifBlank {
        row.text("display_name").ifBlank { row.text("name").let { if (it == "default") "Hermes" else it } }
    }

/**
 * Has a separate JVM name for the same signature clash as lookOf.
 */
@JvmName("titleOf")
fun JSONObject.botTitle(): String = botTitle(this)

/**
 * NFD splits accented letters into a base letter plus combining marks, and \p{M}+ drops the marks.
 * Lowercasing uses Locale.ROOT so the device locale cannot change letters. Each run of other
 * characters becomes one hyphen, and edge hyphens are trimmed before the 64-character cut.
 * Example: "Café Bot!" becomes "cafe bot!", then "cafe-bot-", then "cafe-bot". A title of only
 * symbols yields "".
 */
fun profileSlug(title: String): String =
    Normalizer.normalize(title, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "")
        .lowercase(Locale.ROOT)
        .replace("[^a-z0-9_]+".toRegex(), "-")
        .trim('-').take(64)

/**
 * Requires 1 to 64 characters: a lowercase letter or digit first, then letters, digits, "_" or
 * "-". This matches profileSlug's 64 cap. "cafe-bot" passes, while "", "_a", "-x" and the reserved
 * "hermes" fail.
 */
fun validProfileName(name: String): Boolean =
    name.matches(Regex("[a-z0-9][a-z0-9_-]{0,63}")) && name !in setOf("hermes", "default", "test", "tmp", "root", "sudo")

suspend fun configureBotLook(client: HermesClient, row: JSONObject, updates: JSONObject) {
    // Round-trips through a string to get a separate copy, so merging below leaves the row's own
    // nested object untouched.
    val look = JSONObject(botLook(row).toString())
    // Each key in updates replaces the same key in the copy, and look keys not named in updates
    // are kept as they were.
    updates.keys().forEach { key -> look.put(key, updates.opt(key)) }
    // The expected revision comes from ui_meta_revisions "hermes-bots" on the row as loaded. A
    // missing object or entry sends 0.
    val revisions = row.optJSONObject("ui_meta_revisions")
    val result = client.call("profiles.configure", body(
        "name" to row.text("name"),
        "ui_meta" to body("hermes-bots" to look),
        "ui_meta_expected_revisions" to body("hermes-bots" to (revisions?.optInt("hermes-bots", 0) ?: 0)),
    ))
    // error() throws IllegalStateException when "applied" is absent or its ui_meta flag is not
    // set. organize catches this and still reloads, so the list picks up fresh revisions.
    val applied = result.optJSONObject("applied")
    if (applied == null || !applied.flag("ui_meta")) error("This bot changed on the host. Refresh the list before trying again.")
}

/**
 * The arguments are swapped so that pinned rows sort first: Boolean false < true, so a pinned
 * first vs an unpinned second gives compareValues(false, true) < 0.
 */
private val pinnedFirst = Comparator { first: JSONObject, second: JSONObject ->
    compareValues(second.botLook().flag("pinned"), first.botLook().flag("pinned"))
}

/**
 * Wraps another comparator and breaks its ties by title, ignoring case. Here lowercase() uses the
 * default locale, unlike profileSlug.
 */
private class ThenByTitle(
    private val previous: Comparator<JSONObject>
) : Comparator<JSONObject> {
    override fun compare(
        first: JSONObject,
        second: JSONObject
    ): Int {
        // A non-zero result from the wrapped comparator decides the order; the title is compared
        // only on a tie.
        val result = previous.compare(first, second)
        if (result != 0) return result
        return compareValues(
            first.botTitle().lowercase(),
            second.botTitle().lowercase()
        )
    }
}

/**
 * Last tie-breaker: compares the lowercased profile "name" when the wrapped comparator returns 0.
 */
private class NameThenComparator(
    private val previous: Comparator<JSONObject>,
) : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int =
        previous.compare(left, right).takeIf { it != 0 }
            ?: compareValues(left.text("name").lowercase(), right.text("name").lowercase())
}

// Applies look changes to a bot and reloads the list, whether or not the update succeeded.
internal fun organize(scope: CoroutineScope, client: HermesClient, busy: MutableState<Boolean>, error: MutableState<String?>, refresh: MutableIntState, row: JSONObject, body: JSONObject) {
    // Runs in the caller's scope, so leaving the screen cancels it. busy disables the other
    // actions, and clearing error hides an earlier message.
    scope.launch {
        busy.value = true
        error.value = null
        try {
            configureBotLook(client, row, body)
            // Bumping the counter re-runs the list load so the card shows the new look.
            refresh.intValue++
        } catch (e: Exception) {
            error.value = failure(e)
            // Reloads after a failure too, so a revision conflict is followed by fresh rows and
            // revisions for the next try.
            refresh.intValue++
        } finally {
            busy.value = false
        }
    }
}

@Composable
fun FeatureBotFace(row: JSONObject, size: Int = 40) {
    // Uses "#A8F0CA" when the look has no color.
    val colorText = botLook(row).text("color", "#A8F0CA")
    // Falls back to the default face colour when the stored value can't be parsed.
    val faceColor = remember(colorText) {
        // AndroidColor.parseColor throws on a malformed string, and runCatching turns that into
        // the default green. Keying remember on colorText parses again only when the text changes.
        runCatching { Color(AndroidColor.parseColor(colorText)) }.getOrDefault(Color(0xFFA8F0CA))
    }
    // All shapes are fractions of the canvas size, so the face scales with size. At 40dp, each eye
    // is 7.5% wide (3dp) and 24% tall (9.6dp), starting 34% down.
    Canvas(Modifier.size(size.dp)) {
        drawCircle(faceColor)
        // The eyes are drawn after the circle so they paint on top of it.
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

// Lists the bot profiles on the host and hosts the create, edit, delete and rename dialogs.
@Composable
fun BotsManageScreen(client: HermesClient, onBack: () -> Unit, onOpen: ((String) -> Unit)? = null) {
    // Keyed on client, so switching hosts starts from an empty list instead of the old host's
    // rows.
    val rows = remember(client) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Every list load goes through the effect below. Incrementing this counter, whether from
    // refresh, organize, a delete, a rename or a dialog save, is what reloads.
    val reload = remember { mutableIntStateOf(0) }
    val search = remember { mutableStateOf("") }
    val showHidden = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    // editing, pendingDelete, selected and sectionFor each hold the row for one dialog: the
    // editor, delete confirm, rename and group dialogs. Non-null shows that dialog, and null
    // closes it.
    val editing = remember { mutableStateOf<JSONObject?>(null) }
    val showCreate = remember { mutableStateOf(false) }
    val pendingDelete = remember { mutableStateOf<JSONObject?>(null) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    // Text of the rename field, seeded with the current name when Rename is tapped.
    val draftName = remember { mutableStateOf("") }
    val sectionFor = remember { mutableStateOf<JSONObject?>(null) }
    val sectionName = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // A change to client or the counter cancels any load still running and starts a new one.
    LaunchedEffect(client, reload.intValue) {
        loading.value = true; error.value = null
        try {
            // Throws so that legacy clients show the message through the error item instead of
            // calling profiles.list.
            if (client.isLegacy) throw IllegalStateException("Bot management requires a direct Hermes host.")
            // Rows with a blank name are dropped, since name identifies the profile in every
            // describe, configure, rename and delete call.
            rows.value = rows(client.call("profiles.list", body("include_sessions" to true)), "profiles")
                .filter { text(it, "name").isNotBlank() }
        } catch (e: Exception) { error.value = failure(e) } finally { loading.value = false }
    }
    // The refresh action only bumps the counter; the effect does the loading.
    FeatureFrame("Manage bots", "Profiles on your Hermes host", onBack, { reload.intValue++ }, {
        // Creating is blocked on legacy clients and while another action is running.
        TextButton({ showCreate.value = true }, enabled = !client.isLegacy && !busy.value) { Text("New bot") }
    }) { pad ->
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = search.value,
                    onValueChange = { search.value = it },
                    label = { Text("Search bots") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Switch(checked = showHidden.value, onCheckedChange = { showHidden.value = it })
                    Text("Show hidden")
                }
                // The list is recomputed on each composition from rows, the search text and the
                // hidden switch.
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 84.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shown while a look update, rename or delete runs; a list load has its own item.
                    if (busy.value) {
                        item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
                    }
                    val query = search.value.trim().lowercase()
                    // Search matches anywhere in the profile's JSON text, including key
                    // names, so a query such as "name" keeps every row.
                    // Hidden bots only show when requested or when a search is typed.
                    val visible = rows.value
                        .filter { row ->
                            (showHidden.value || !botLook(row).flag("hidden") || query.isNotBlank()) &&
                                (query.isBlank() || row.toString().lowercase().contains(query))
                        }
                        .sortedWith(
                            NameThenComparator(ThenByTitle(pinnedFirst))
                        )
                    // Loading wins over error, and error wins over empty. So during a reload only
                    // the loading item shows, even while rows still hold the previous list.
                    when {
                        loading.value -> item {
                            FeatureLoading()
                        }
                        error.value != null -> item { errorItem(error, reload) }
                        visible.isEmpty() -> item {
                            FeatureEmpty("No bots found", "Create a bot or try another search.")
                        }
                        else -> items(visible, key = ::botKey) { bot ->
                            FeatureCard(onClick = OpenBotEditor(bot, editing)) {
                                // Receives the screen's section, delete and busy holders, so the
                                // card's actions open this screen's dialogs and share its progress
                                // state.
                                BotManageCardContent(bot, botLook(bot), onOpen, scope, client, busy, error, reload, sectionFor, sectionName, pendingDelete)
                                // Seeds the draft with the current name and sets selected, which
                                // opens the rename dialog below.
                                TextButton(onClick = {
                                    draftName.value = text(bot, "name")
                                    selected.value = bot
                                }, enabled = !busy.value) { Text("Rename") }
                            }
                        }
                    }
                }
            }
        }
    }
    // A successful save closes the editor and reloads. Dismissing only closes it.
    editing.value?.let { bot ->
        BotEditorDialog(client, bot, { editing.value = null }, {
            editing.value = null
            reload.intValue++
        })
    }
    if (showCreate.value) {
        // Passes the current rows so the create dialog can check duplicate profile names.
        val existing = rows.value
        BotCreateDialog(client, existing, { showCreate.value = false }, {
            showCreate.value = false
            reload.intValue++
        })
    }
    pendingDelete.value?.let { bot ->
        ConfirmAction("Delete ${botTitle(bot)}?", "Permanently deletes this bot's Profile on your host: instructions, settings, skills, saved keys and chat history. Hiding preserves everything. This cannot be undone.", "Delete bot", { pendingDelete.value = null }, {
            // Cleared before launching, so the confirm closes at once and busy shows progress. A
            // failure sets error, which replaces the list with the error item.
            pendingDelete.value = null
            scope.launch {
                busy.value = true
                try {
                    client.call("profiles.delete", body("name" to text(bot, "name")))
                    reload.intValue++
                } catch (e: Exception) { error.value = failure(e) } finally { busy.value = false }
            }
        })
    }
    // The trimmed draft is read on each composition. Rename is enabled only when the draft is
    // non-blank, differs from every loaded name, and nothing else is busy.
    selected.value?.let { bot ->
        AlertDialog(
            onDismissRequest = { selected.value = null },
            confirmButton = {
                val name = draftName.value.trim()
                TextButton({
                    // The dialog closes before the call runs. The outcome shows as a reload or as
                    // an error in the list.
                    selected.value = null
                    scope.launch {
                        busy.value = true
                        try {
                            client.call("profiles.rename", body("name" to text(bot, "name"), "new_name" to name))
                            reload.intValue++
                        } catch (e: Exception) { error.value = failure(e) } finally { busy.value = false }
                    }
                }, enabled = !busy.value && name.isNotBlank() && rows.value.none { text(it, "name") == name }) { Text("Rename") }
            },
            dismissButton = { TextButton({ selected.value = null }) { Text("Cancel") } },
            title = { Text("Rename bot") },
            text = { BotNameField(draftName) }
        )
    }
    // Always composed, but it draws nothing until sectionFor holds a row.
    BotSectionDialog(sectionFor, client, scope, reload, error, sectionName, rows, busy)
}

// Reuses the id of an existing section with the same name, or makes a new one;
// a blank name clears the bot's section.
private fun saveManageSection(
    row: JSONObject,
    nameState: MutableState<String>,
    bots: MutableState<List<JSONObject>>,
    scope: CoroutineScope,
    client: HermesClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    refresh: MutableIntState,
    selected: MutableState<JSONObject?>,
) {
    // The trimmed name is compared exactly, with case, to each bot's stored sectionName, and the
    // first match supplies its id. An empty stored id counts as no match.
    val name = nameState.value.trim()
    val existingId = bots.value
        .firstOrNull { text(botLook(it), "sectionName") == name }
        ?.let { text(botLook(it), "sectionId") }
        ?.ifEmpty { null }
    // A new id is "sec-", the current epoch milliseconds in base 36, "-", and the first five
    // characters of a random UUID. When the name is blank, this id is computed but not sent.
    val sectionId = existingId ?: "sec-${System.currentTimeMillis().toString(36)}-${UUID.randomUUID().toString().take(5)}"
    organize(
        scope = scope,
        client = client,
        busy = busy,
        error = error,
        refresh = refresh,
        row = row,
        body = body(
            "sectionId" to if (name.isBlank()) null else sectionId,
            "sectionName" to if (name.isBlank()) null else name,
        ),
    )
    // Closes the dialog right away, without waiting for the launched update; organize's busy flag
    // covers the running call.
    setManageSelected(selected, null)
}

private fun setManageSelected(state: MutableState<JSONObject?>, bot: JSONObject?) {
    state.value = bot
}

@Composable
private fun BotSectionDialog(
    movingBot: MutableState<JSONObject?>,
    client: HermesClient,
    scope: CoroutineScope,
    reload: MutableIntState,
    errorMessage: MutableState<String?>,
    sectionName: MutableState<String>,
    bots: MutableState<List<JSONObject>>,
    busy: MutableState<Boolean>,
) {
    // Shown only while movingBot holds a row. Save and Cancel both end by setting it back to null.
    movingBot.value?.let { current ->
        AlertDialog(
            onDismissRequest = { movingBot.value = null },
            title = {
                Text("Move To Bot Group")
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    OutlinedTextField(
                        value = sectionName.value,
                        onValueChange = { sectionName.value = it },
                        label = { Text("Bot group") },
                        singleLine = true,
                    )
                    Text(
                        "Leave blank to move back to Unfiled. This organization is shared with Hermes Desktop.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { saveManageSection(current, sectionName, bots, scope, client, busy, errorMessage, reload, movingBot) },
                    enabled = !busy.value,
                ) {
                    Text("Move")
                }
            },
            dismissButton = { manageClearButton(movingBot) },
        )
    }
}

/**
 * Sets the given holder to null, which closes any dialog shown while that holder is non-null.
 */
@Composable
private fun manageClearButton(selected: MutableState<JSONObject?>) {
    TextButton(onClick = { setManageSelected(selected, null) }) {
        Text(text = "Cancel")
    }
}

@Composable
internal fun BotEditorDialog(
    client: HermesClient,
    row: JSONObject,
    onDismiss: () -> Unit,
    saved: () -> Unit,
) {
    // details stays null until profiles.describe answers, and Save stays disabled until then. The
    // holders keyed on row reset when a different bot is opened.
    val details = remember(row) { mutableStateOf<JSONObject?>(null) }
    val title = remember(row) { mutableStateOf(botTitle(row)) }
    val description = remember(row) { mutableStateOf("") }
    val soul = remember(row) { mutableStateOf("") }
    // Starts from the stored look color, or "#A8F0CA" when none is set.
    val color = remember(row) { mutableStateOf(text(botLook(row), "color", "#A8F0CA")) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // If describe fails, details stays null, so Save stays disabled and the message shows in the
    // dialog body.
    LaunchedEffect(client, row) {
        try {
            val result = client.call("profiles.describe", body("name" to text(row, "name")))
            details.value = result
            description.value = text(result, "description")
            soul.value = text(result, "soul")
        } catch (e: Exception) {
            error.value = e.failure()
        }
    }

    // Tapping outside or pressing back does nothing while saving is true, which keeps a save from
    // being cut off by closing the dialog.
    AlertDialog(
        onDismissRequest = { dismissUnlessSaving(onDismiss, saving) },
        confirmButton = {
            editorConfirm(
                scope = scope, details = details, client = client, row = row,
                description = description, soul = soul, title = title, color = color,
                onSaved = saved, saving = saving, error = error,
            )
        },
        dismissButton = { botEditorCancelButton(onDismiss, saving) },
        title = { botEditorTitle(row) },
        text = { botEditorBody(title, description, soul, row, color, error) },
    )
}

internal fun detailsOf(state: State<JSONObject?>): JSONObject? = state.value

private fun readNameText(state: State<String>): String = state.value

private fun readDescriptionText(state: State<String>): String = state.value

// The editor dialog's title, its body (name, description and soul fields, avatar color
// chips, profile line and error text) and the small state helpers they use.

internal fun readSoulText(state: MutableState<String>): String {
    return state.value
}

internal fun readColorText(state: MutableState<String>): String {
    return state.value
}

private fun readSaving(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setSaving(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readEditError(state: MutableState<String?>): String? {
    return state.value
}

// Dismissing is ignored while a save is in progress.
internal fun dismissUnlessSaving(onDismiss: () -> Unit, saving: MutableState<Boolean>) {
    if (!readSaving(saving)) {
        onDismiss()
    }
}

@Composable
internal fun botEditorTitle(bot: JSONObject) {
    Text("Edit ${botTitle(bot)}")
}

@Composable
internal fun botEditorBody(
    nameText: MutableState<String>,
    descriptionText: MutableState<String>,
    soulText: MutableState<String>,
    bot: JSONObject,
    colorText: MutableState<String>,
    editError: MutableState<String?>
) {
    // Capped at 470dp and scrollable, so long instructions stay inside the dialog.
    Column(Modifier.heightIn(max = 470.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        OutlinedTextField(readNameText(nameText), onValueChange = { setNameText(nameText, it) }, label = {
            Text(text = "Display name")
        }, singleLine = true)
        OutlinedTextField(readDescriptionText(descriptionText), onValueChange = { setDescriptionText(descriptionText, it) }, label = {
            Text(text = "Role")
        }, minLines = 2)
        OutlinedTextField(readSoulText(soulText), onValueChange = { setSoulText(soulText, it) }, label = {
            Text(text = "Instructions / Soul")
        }, minLines = 4)
        Text("Avatar color", style = MaterialTheme.typography.labelMedium)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
            // The first preset is the default color, so a bot without a stored color shows it
            // selected. The match ignores case, so a stored "#a8f0ca" also selects it. A stored
            // color outside the list selects no chip but is kept until a chip is tapped.
            listOf("#A8F0CA", "#F97316", "#FBBF24", "#38BDF8", "#A78BFA", "#F472B6").forEach { rgb ->
                FilterChip(
                    selected = readColorText(colorText).equals(rgb, ignoreCase = true),
                    onClick = { selectColor(rgb, colorText) },
                    label = { colorSwatch(rgb) }
                )
            }
        }
        // Shows the profile name rather than the editable title, since the title may differ.
        Text("Profile: ${bot.text("name")}. Changes affect this bot on every client.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        readEditError(editError)?.let { error ->
            Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun editorConfirm(
    scope: CoroutineScope,
    details: MutableState<JSONObject?>,
    client: HermesClient,
    row: JSONObject,
    description: MutableState<String>,
    soul: MutableState<String>,
    title: MutableState<String>,
    color: MutableState<String>,
    onSaved: () -> Unit,
    saving: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // The click lambda is remembered against the holders and callbacks it captures. saving and
    // error are left out of the keys, and they are remembered holders that stay the same object
    // across recompositions.
    TextButton(
        onClick =
            remember(scope, details, client, row, description, soul, title, color,
        onSaved) {
        {
            scope.launch {
                BotEditorSaveAction(
                    client, row, onSaved, saving, error, details, description, soul,
                    title, color
                ).save()
            }
        } },
        enabled =
            detailsOf(details) != null && !readSaving(saving) &&
                    readNameText(title).isNotBlank()
    ) { Text(if (readSaving(saving)) "Saving…" else "Save") }
}

@Composable
private fun botEditorCancelButton(onDismiss: () -> Unit, saving: MutableState<Boolean>) {
    TextButton(onClick = onDismiss, enabled = !readSaving(saving)) { Text("Cancel") }
}

private fun selectColor(text: String, colorText: MutableState<String>) {
    setColorText(colorText, text)
}

@Composable
private fun colorSwatch(hex: String) {
    // Only called with the preset hex strings above, which parseColor accepts.
    Box(Modifier.size(18.dp).background(Color(AndroidColor.parseColor(hex)), CircleShape))
}

@Composable
internal fun BotCreateDialog(
    client: HermesClient,
    roster: List<JSONObject>,
    onDismiss: () -> Unit,
    created: () -> Unit,
) {
    // These holders are not keyed, so their values last for as long as the dialog stays in
    // composition.
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val instructions = remember { mutableStateOf("") }
    val shareCredentials = remember { mutableStateOf(true) }
    val working = remember { mutableStateOf(false) }
    // began is passed to the body as beganState and to the buttons as setupFailed. While true, the
    // inputs lock, the confirm button reads "Retry setup", the duplicate check is bypassed, and
    // Cancel becomes Close.
    val began = remember { mutableStateOf(false) }
    val profileDone = remember { mutableStateOf(false) }
    val lookDone = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The slug is recomputed from the typed name on every composition, and only the slug is used
    // for validation and creation. Example: "Café Bot!" gives "cafe-bot".
    val nameText = profileNameOf(name)
    val slug = profileSlug(nameText)
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = remember(onDismiss) { { dismissUnlessBusy(onDismiss, working) } },
        title = { Text("Create your own bot", fontWeight = FontWeight.SemiBold) },
        text = { BotCreateDialogContent(slug, roster, name, began, description, instructions, shareCredentials, error) },
        confirmButton = {
            CreateBotDialogActions(
                scope, client, slug, created, roster, working, error, profileDone,
                began, description, instructions, shareCredentials, lookDone, name
            )
        },
        dismissButton = { CreateBotDialogDismiss(onDismiss, working, began) },
    )
}

private fun profileNameOf(name: MutableState<String>): String {
    return name.value
}

internal fun descriptionOf(description: MutableState<String>): String {
    return description.value
}

private fun instructionsOf(instructions: MutableState<String>): String {
    return instructions.value
}

private fun shareCredentialsOf(shareCredentials: MutableState<Boolean>): Boolean {
    return shareCredentials.value
}

private fun writeShareCredentials(shareCredentials: MutableState<Boolean>, value: Boolean) {
    shareCredentials.value = value
}

private fun isBusy(working: MutableState<Boolean>): Boolean {
    return working.value
}

private fun hasBegun(began: MutableState<Boolean>): Boolean {
    return began.value
}

private fun errorOf(state: MutableState<String?>): String? = state.value

// Dismissing is ignored while the dialog is busy.
fun dismissUnlessBusy(onDismiss: () -> Unit, busyState: MutableState<Boolean>) {
    if (!isBusy(busyState)) {
        onDismiss()
    }
}

/**
 * Form body of the create-bot dialog. Every input is disabled while beganState is true, so values
 * cannot change once a create has begun. Validation uses profileName, which arrives separately from
 * nameState.
 */
@Composable
private fun BotCreateDialogContent(
    profileName: String,
    bots: List<JSONObject>,
    nameState: MutableState<String>,
    beganState: MutableState<Boolean>,
    descriptionState: MutableState<String>,
    instructionsState: MutableState<String>,
    shareState: MutableState<Boolean>,
    errorState: MutableState<String?>
) {
    // Height is capped at 470dp and the column scrolls, so long descriptions or instructions stay
    // inside the dialog.
    Column(
        modifier = Modifier.heightIn(max = 470.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        OutlinedTextField(
            value = profileNameOf(nameState),
            onValueChange = { setProfileName(nameState, it) },
            enabled = !hasBegun(beganState),
            label = { Text("Name") },
            singleLine = true
        )
        // Previews the slug that will become the profile name, or a hint while it is blank.
        Text(
            "Profile: ${profileName.ifBlank { "Choose a name" }}",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall
        )
        OutlinedTextField(
            value = descriptionOf(descriptionState),
            onValueChange = { setDescription(descriptionState, it) },
            enabled = !hasBegun(beganState),
            label = {
                Text(text = "Role")
            },
            minLines = 2
        )
        OutlinedTextField(
            value = instructionsOf(instructionsState),
            onValueChange = { setInstructions(instructionsState, it) },
            enabled = !hasBegun(beganState),
            label = {
                Text(text = "Instructions (optional)")
            },
            minLines = 3
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Share host credentials",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium
            )
            Switch(
                checked = shareCredentialsOf(shareState),
                onCheckedChange = { setShareCredentials(shareState, it) },
                enabled = !hasBegun(beganState)
            )
        }
        Text(
            "Shared credentials stay on your host. The bot inherits the host's model setup.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // Shown when the typed name is non-blank but its slug fails validation. For example, "!!!"
        // slugs to "", and "Hermes" slugs to the reserved "hermes".
        if (!validProfileName(profileName) && profileNameOf(nameState).isNotBlank()) {
            Text(
                "Use a name that produces a unique Profile slug; reserved names are unavailable.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Duplicates are matched on the passed-in profileName, not the typed name, against each
        // bot's "name" field. The warning is hidden once a create has begun.
        if (!hasBegun(beganState) && bots.any { it.text("name") == profileName }) {
            Text(
                "A bot with this Profile name already exists.",
                color = MaterialTheme.colorScheme.error
            )
        }
        errorOf(errorState)?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
private fun CreateBotDialogActions(
    scope: CoroutineScope,
    client: HermesClient,
    name: String,
    onChanged: () -> Unit,
    list: List<JSONObject>,
    creating: MutableState<Boolean>,
    error: MutableState<String?>,
    profileDone: MutableState<Boolean>,
    setupFailed: MutableState<Boolean>,
    description: MutableState<String>,
    soul: MutableState<String>,
    share: MutableState<Boolean>,
    lookDone: MutableState<Boolean>,
    title: MutableState<String>
) {
    // After a failed setup the name already exists, so a retry may reuse it.
    TextButton(remember(scope, client, name, onChanged) {
        {
            // The remember keys include the slug, so the click lambda is rebuilt whenever the slug
            // changes and creates the current one.
            scope.launch {
                createBotFlow(client, name, onChanged, creating, error, profileDone, setupFailed, description, soul, share, lookDone, title)
            }
        }
    }, enabled = !creating.value && validProfileName(name) && (setupFailed.value || list.none { text(it, "name") == name })) { Text(if (creating.value) "Creating\u2026" else if (setupFailed.value) "Retry setup" else "Create") }
}

@Composable
private fun CreateBotDialogDismiss(onDismiss: () -> Unit, creating: MutableState<Boolean>, setupFailed: MutableState<Boolean>) {
    // Disabled while a create runs. After a failed setup it reads Close, since the profile may
    // already exist on the host.
    TextButton(onDismiss, enabled = !creating.value) { Text(if (setupFailed.value) "Close" else "Cancel") }
}

/**
 * The public set* helpers pass straight through to the private write* helpers, which assign the
 * holder.
 */
fun setProfileName(state: MutableState<String>, value: String) {
    writeProfileName(state, value)
}

fun setDescription(state: MutableState<String>, value: String) {
    writeDescription(state, value)
}

fun setInstructions(state: MutableState<String>, value: String) {
    writeInstructions(state, value)
}

fun setShareCredentials(state: MutableState<Boolean>, value: Boolean) {
    writeShareCredentials(state, value)
}

private fun setBotList(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}

/**
 * Setting a row here opens BotSectionDialog for that bot, since the dialog shows while this holder
 * is non-null.
 */
internal fun setSectionFor(state: MutableState<JSONObject?>, bot: JSONObject) {
    state.value = bot
}

/**
 * Pre-fills the group field of BotSectionDialog. The value persists until it is set again.
 */
internal fun setSectionName(state: MutableState<String>, name: String) {
    state.value = name
}

/**
 * Assigning a value that differs from the current one re-runs BotsManageScreen's load effect when
 * that counter is its key. Assigning the same value does not change the state, so it does not
 * reload.
 */
fun setReload(state: MutableIntState, value: Int) {
    state.intValue = value
}

fun setBot(state: MutableState<JSONObject>, bot: JSONObject) {
    state.value = bot
}

private fun setNameText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDescriptionText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSoulText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setColorText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeProfileName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeDescription(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeInstructions(state: MutableState<String>, value: String) {
    state.value = value
}
