/*
 * Provides the shared frame, cards, status labels and dialogs used by the feature screens, plus
 * helpers that read loosely typed JSON replies and build request bodies and path segments. The
 * composables keep no state of their own; callers pass the error text, callbacks and colours. The
 * JSON readers turn missing, null or wrongly shaped values into fallbacks instead of throwing.
 * failure turns an exception into display text while letting coroutine cancellation through. Each
 * helper exists both as a top-level function and as an extension on its first argument's type.
 */
package com.obletec.hermex.ui.features

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obletec.hermex.data.Wire
import java.net.URLEncoder
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/** A feature screen: a top bar with back, an optional refresh and the caller's actions, over the content. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeatureFrame(
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit,
    onRefresh: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = { },
    content: @Composable (PaddingValues) -> Unit,
) {
    // The caller's content receives the Scaffold padding and must apply it to stay clear of the
    // top bar.
    Scaffold(topBar = {
        TopAppBar(
            title = {
                Column {
                    Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A null or blank subtitle leaves just the title line.
                    if (!subtitle.isNullOrBlank()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                }
            },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                        contentDescription = "Back"
                    )
                }
            },
            actions = {
                if (onRefresh != null) IconButton(onClick = onRefresh) {
                    // The refresh button is drawn only when onRefresh is given, and always before
                    // the caller's own actions.
                    Icon(
                        imageVector = Icons.Rounded.Refresh,
                        contentDescription = "Refresh"
                    )
                }
                actions()
            },
        )
    }, containerColor = MaterialTheme.colorScheme.background, content = content)
}

/** A list card; tappable when onClick is given. */
@Composable
fun FeatureCard(onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // The click modifier is added only with a callback, so cards without one get no ripple or
    // click handling.
    Card(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        elevation = CardDefaults.cardElevation(0.dp),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

/** Shows the error, if any, with a retry button. */
@Composable
fun FeatureError(error: String?, onRetry: () -> Unit) {
    // Returning early renders nothing, so callers can place this in a list unconditionally.
    if (error == null) return
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(error, color = MaterialTheme.colorScheme.onErrorContainer)
            TextButton(onClick = onRetry) { Text(text = "Try again") }
        }
    }
}

@Composable
fun FeatureLoading() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun FeatureEmpty(title: String, detail: String? = null) {
    // The minimum height keeps the empty state from collapsing to just its text in a short list.
    Column(Modifier.fillMaxWidth().heightIn(min = 120.dp).padding(24.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        if (!detail.isNullOrBlank()) Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/** A small rounded label in the given colour over a faint fill of it. */
@Composable
fun StatusPill(text: String, color: Color = MaterialTheme.colorScheme.primary) {
    // The fill is the same colour at 14% opacity, so the label shows in full colour over a faint
    // tint of itself.
    Surface(shape = CircleShape, color = color.copy(alpha = 0.14f)) {
        Text(text, Modifier.padding(horizontal = 9.dp, vertical = 3.dp), color = color, style = MaterialTheme.typography.labelSmall)
    }
}

/** A small rounded label on a solid container colour. */
@Composable
fun StatusChip(text: String, containerColor: Color) {
    // contentColorFor picks the matching on-colour when the container is a theme colour; for any
    // other colour it falls back to the current content colour.
    Surface(shape = CircleShape, color = containerColor, contentColor = contentColorFor(containerColor)) {
        Text(text, Modifier.padding(horizontal = 9.dp, vertical = 3.dp), style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
fun SearchLabel() = Text("Search")

/** Asks before an action; onConfirm runs it. */
@Composable
fun ConfirmAction(title: String, message: String, confirmLabel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Confirming only runs onConfirm; the dialog stays up until the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(text = "Cancel") } },
    )
}

/** Shows a long text, selectable and scrollable, with a button to share it. */
@Composable
fun TextPreviewDialog(title: String, text: String, onDismiss: () -> Unit) {
    // The context is read during composition because the share click handler needs it for
    // startActivity; the text goes out as plain text, with the title as subject, through a system
    // chooser.
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis) },
        text = { SelectionContainer { Text(text, Modifier.verticalScroll(rememberScrollState())) } },
        confirmButton = { TextButton(onClick = onDismiss) { Text(text = "Done") } },
        dismissButton = {
            TextButton(onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, title).putExtra(Intent.EXTRA_TEXT, text)
                context.startActivity(Intent.createChooser(send, title))
            }) { Text(text = "Share text") }
        },
    )
}

/** The value under key as text; a missing, null or blank value gives the fallback. */
fun text(o: JSONObject?, key: String, fallback: String = ""): String {
    // opt gives null for a missing key and JSON null arrives as the NULL sentinel, so both yield
    // the fallback; numbers and booleans come back through toString, so 3 gives "3".
    val value = o?.opt(key)
    return if (value == null || value == JSONObject.NULL) fallback else value.toString().ifBlank { fallback }
}

/**
 * Each extension has the same JVM signature as its top-level twin, since the receiver becomes the
 * first parameter, so each one needs its own JVM name to avoid a clash.
 */
@JvmName("textOf")
fun JSONObject.text(key: String, fallback: String = ""): String = text(this, key, fallback)

/** The value under key as a flag (true, nonzero, "1" or "true"); a missing or null value gives the fallback. */
fun flag(o: JSONObject?, key: String, fallback: Boolean = false): Boolean =
    if (o == null || o.isNull(key)) fallback else Wire.bool(o, key)

@JvmName("flagOf")
fun JSONObject.flag(key: String, fallback: Boolean = false): Boolean = flag(this, key, fallback)

/** The objects of an array, or of the array under key in an object. */
fun rows(value: Any?, key: String? = null): List<JSONObject> =
    Wire.objects(if (value is JSONObject && key != null) value.optJSONArray(key) else value as? JSONArray)

@JvmName("rowsOf")
fun JSONObject.rows(key: String): List<JSONObject> = rows(this, key)

/** A request body; a null value is sent as JSON null. */
fun body(vararg pairs: Pair<String, Any?>): JSONObject =
    JSONObject().apply { pairs.forEach { (key, value) -> put(key, JSONObject.wrap(value)) } }

/** A reply as an object; anything else reads as an empty one. */
fun json(value: Any?): JSONObject = value as? JSONObject ?: JSONObject()

@JvmName("jsonOf")
fun Any?.json(): JSONObject = json(this)

/** The message to show for a failure. A cancelled coroutine stays cancelled. */
fun failure(error: Throwable): String {
    // Rethrowing keeps a catch-all around a suspending call from swallowing cancellation and
    // carrying on as if the coroutine were still active.
    if (error is CancellationException) throw error
    // A null or blank message becomes the generic text.
    return error.message?.takeIf { it.isNotBlank() } ?: "The request failed."
}

@JvmName("failureOf")
fun Throwable.failure(): String = failure(this)

/** One URL path segment, encoded. */
fun segment(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

/**
 * URLEncoder encodes for forms and writes a space as "+", which a path would read literally, so
 * the replace turns it into "%20": "my bot" becomes "my%20bot". A real "+" is already "%2B" and is
 * left alone.
 */
@JvmName("segmentOf")
fun String.segment(): String = segment(this)
