/*
 * Shows a scrollable dialog with the privacy policy and a button that tries to open the online
 * copy in a browser. The bundled policy text is read from the app's assets off the main thread
 * while the dialog shows a loading line. If opening the link throws, the dialog shows a no-browser
 * notice above the bundled text instead. Closing the dialog or tapping outside it calls onDismiss.
 */
package com.obletec.hermex.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val SOMMOHERMES_PRIVACY_URL = "https://docs.example/privacy/"

@Composable
fun PrivacyPolicyDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    var showOfflineCopy by remember { mutableStateOf(false) }
    // The state starts as null, so the body reads as loading until the IO read returns. It is
    // keyed on context, so a new context reloads the file.
    val policy by produceState<String?>(initialValue = null, key1 = context) {
        value = withContext(Dispatchers.IO) { loadPrivacyPolicy(context) }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { titleLabel() },
        text = {
            Box(
                Modifier
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                MarkdownBody(
                    text = when {
                        // The offline notice wins over the loading text. If the file has not
                        // loaded yet, only the notice shows, because a null policy becomes an
                        // empty string.
                        showOfflineCopy -> {
                            "No browser is available. You can read the policy below.\n\n" + (policy ?: "")
                        }
                        policy == null -> "Loading privacy policy…"
                        else -> policy.orEmpty()
                    },
                )
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { closeLabel() }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    showOfflineCopy = runCatching {
                        // runCatching turns any exception from openUri into isFailure true. A
                        // later tap that opens the link sets the flag back to false.
                        uriHandler.openUri(SOMMOHERMES_PRIVACY_URL)
                    }.isFailure
                },
            ) {
                openOnlineLabel()
            }
        },
    )
}

/**
 * This returns a fixed fallback message on any failure to open or read privacy.md, so a failed
 * read never leaves the dialog stuck on the loading text.
 */
private fun loadPrivacyPolicy(context: Context): String =
    runCatching {
        context.assets.open("privacy.md").bufferedReader().use { it.readText() }
    }.getOrElse {
        "The offline privacy policy could not be loaded. Use Open online to read it."
    }

@Composable
private fun titleLabel() {
    Text(text = "Privacy policy")
}

@Composable
private fun closeLabel() {
    Text(text = "Done")
}

@Composable
private fun openOnlineLabel() {
    Text(
        text = "Open online",
        color = MaterialTheme.colorScheme.primary,
    )
}
