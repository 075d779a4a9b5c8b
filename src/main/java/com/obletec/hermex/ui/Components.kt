/*
 * Supplies the shared building blocks the screens draw with: a seeded identity badge, a tinted
 * panel, an error banner, a confirmation dialog and a clipboard helper. None of them keeps state
 * of its own. ConfirmDialog reads and writes a MutableState its caller owns, so a screen opens it
 * by setting that state to true.
 */
package com.obletec.hermex.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The app's mark: a plain placeholder shape in the theme's primary colour. */
@Composable
fun HermexMark(modifier: Modifier = Modifier) {
    // The Box sets no size, so the caller's modifier must give it one; RoundedCornerShape(30)
    // rounds each corner by 30 percent of the shape's size.
    Box(modifier.background(MaterialTheme.colorScheme.primary, RoundedCornerShape(30)))
}

/** A badge whose colour and shape follow from [seed], so one bot, project or chat keeps one look. */
@Composable
fun IdentityBadge(seed: String, icon: ImageVector, modifier: Modifier = Modifier, size: Dp = 36.dp) {
    // The icon is drawn at 55 percent of the badge size and tinted with the style's accent, so the
    // default 36 dp badge holds a 19.8 dp icon.
    val style = identityStyle(seed)
    Box(modifier.size(size).background(style.container, style.shape), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(size * 0.55f), tint = style.accent)
    }
}

/** A rounded, lightly tinted panel that groups related rows. */
@Composable
fun GlassPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before the background so the 45 percent tint follows the large shape, and the
    // padding comes last so content sits 16 dp inside the tint.
    Column(
        modifier.clip(MaterialTheme.shapes.large)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .45f))
            .padding(16.dp),
        content = content,
    )
}

/** An error line with a close button that dismisses it. */
@Composable
fun MessageBanner(text: String, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // The first padding comes before the background, so it acts as an outer margin. The start
    // padding after it insets the text 14 dp inside the error fill, and the close button supplies
    // its own spacing at the end.
    Row(
        modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
            .background(MaterialTheme.colorScheme.errorContainer, MaterialTheme.shapes.medium)
            .padding(start = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width left after the button, so a long message wraps
        // instead of pushing the button off the row.
        Text(text, Modifier.weight(1f).padding(vertical = 10.dp), color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
        IconButton(onDismiss) { Icon(Icons.Rounded.Close, "Dismiss", tint = MaterialTheme.colorScheme.onErrorContainer) }
    }
}

/** Asks before an action while [state] is true; Cancel and dismissing set it back to false. */
@Composable
fun ConfirmDialog(
    state: MutableState<Boolean>,
    title: String,
    message: String,
    confirmText: String,
    destructiveConfirm: Boolean = false,
    onConfirm: () -> Unit,
) {
    // Returning early removes the dialog from composition whenever the state is false.
    if (!state.value) return
    AlertDialog(
        onDismissRequest = { state.value = false },
        confirmButton = {
            TextButton(onConfirm) {
                // Confirming only calls onConfirm and leaves state untouched, so the caller closes
                // the dialog by setting state back to false itself.
                Text(confirmText, color = if (destructiveConfirm) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            }
        },
        dismissButton = { TextButton({ state.value = false }) { Text("Cancel") } },
        title = { Text(title) },
        text = { Text(message) },
    )
}

/** Puts [text] on the clipboard under [label]. */
fun copyText(context: Context, label: String, text: String) {
    // When the clipboard service is unavailable, the ?. call skips the copy without raising an
    // error.
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
}
