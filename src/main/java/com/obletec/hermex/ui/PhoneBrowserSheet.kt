/*
 * Shows a bottom sheet where the user can allow, stop or revoke phone-browser control for the
 * current server. The sheet reads the passed `AppState`, the accessibility connection flow and the
 * notification setting, and it rechecks notifications each time the screen resumes. The allow
 * button is enabled only when accessibility is connected, the server requires auth, it has a
 * non-blank install id, and nothing is loading. On Android 13 and later it first asks for the
 * notification permission. The permission callback acts only if the target saved at launch still
 * equals `currentTarget` when the result arrives. Once the server is trusted, the sheet offers
 * Stop (only while a run is active) and Revoke, and each of these closes the sheet.
 */
package com.obletec.hermex.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.obletec.hermex.AppState
import com.obletec.hermex.AppViewModel
import com.obletec.hermex.browser.PhoneBrowserAccess
import com.obletec.hermex.data.PhoneBrowserTrust

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhoneBrowserSheet(
    state: AppState,
    model: AppViewModel,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val accessibilityConnected by PhoneBrowserAccess.connected.collectAsState()
    // This is read once when first composed, so it does not update by itself. The ON_RESUME effect
    // below refreshes it when the user comes back from the system settings screens this sheet
    // opens.
    var notificationsEnabled by remember {
        mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled())
    }
    // Holds the target captured when the permission request was launched. Null means no request is
    // in flight.
    var pendingPermissionTarget by remember {
        mutableStateOf<BrowserPermissionTarget?>(null)
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        notificationsEnabled =
            NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val target = pendingPermissionTarget
        // Cleared before the check, whether the permission was granted or denied, so a later
        // callback can never act on an old target.
        pendingPermissionTarget = null
        // Only allow if the server and context are still the ones the request was made for.
        if (granted && target != null && target == currentTarget(model)) {
            model.allowPhoneBrowserForServer()
            onDismiss()
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())
                .navigationBarsPadding().padding(horizontal = 24.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Phone browser", style = MaterialTheme.typography.titleLarge)
            // Falls back to generic wording when there is no server yet, so the text still reads
            // correctly.
            val serverName = state.server?.name ?: "this server"
            Text(
                "Allow $serverName to read and operate your default browser " +
                    "automatically when you send a message, including clicks and form submissions. " +
                    "This permission also applies to new chats on this server.",
            )
            Text(
                "Page content can reach your Hermes server and its model provider. Password fields are excluded; complete sign-in and verification codes yourself.",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "Active control stops on lock, chat or server change, disconnect, Stop, or after 15 minutes. " +
                    "Permission stays saved until you revoke it. Sending another message can start a new run.",
                style = MaterialTheme.typography.bodySmall,
            )

            if (!accessibilityConnected) {
                Text("Enable SommoHermes Assistant in Android accessibility settings, then return here.")
                OutlinedButton(onClick = {
                    context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                }) { Text("Open Settings") }
            }
            // Before Android 13 notifications cannot be requested at runtime, so only a settings
            // shortcut is offered. On 13 and later, the allow button requests the permission
            // instead.
            if (!notificationsEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Text("Enable notifications to keep the Stop control available while using the browser.")
                OutlinedButton(onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                    )
                }) { Text("Open notification settings") }
            }
            if (state.phoneBrowserTrusted) {
                Text("Allowed for this server", color = MaterialTheme.colorScheme.primary)
                // Stop appears only while a run is active. Revoke removes the saved permission,
                // and Stop ends only the current run.
                if (state.phoneBrowserActive) {
                    OutlinedButton(
                        onClick = {
                            model.stopPhoneBrowser()
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Stop now") }
                }
                Button(
                    onClick = {
                        model.revokePhoneBrowserForServer()
                        onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Revoke") }
            } else {
                // All four conditions must hold. For example, if `authRequired` is null or false,
                // or `installId` is "" or whitespace, the button stays disabled.
                val canConfirm = accessibilityConnected &&
                    state.info?.authRequired == true &&
                    !state.info?.installId.isNullOrBlank() &&
                    !state.loading
                Button(
                    onClick = {
                        val target = currentTarget(model) ?: return@Button
                        when {
                            // This runtime permission check comes first, so on Android 13 and
                            // later a missing grant is always requested before the general
                            // notification setting is consulted.
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.POST_NOTIFICATIONS,
                                ) != PackageManager.PERMISSION_GRANTED -> {
                                pendingPermissionTarget = target
                                notificationPermissionLauncher.launch(
                                    Manifest.permission.POST_NOTIFICATIONS,
                                )
                            }

                            // This case is reached when the permission is granted or not needed,
                            // but notifications are still turned off for the app. It only opens
                            // settings and does not allow anything. The ON_RESUME refresh then
                            // lets a second tap take the final branch.
                            !notificationsEnabled -> {
                                context.startActivity(
                                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                                )
                            }

                            else -> {
                                // Reached only when notifications can be shown, so the Stop
                                // control described above can be displayed.
                                model.allowPhoneBrowserForServer()
                                onDismiss()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canConfirm,
                ) { Text("Allow for this server") }
            }
        }
    }
}

/**
 * Reads `model.state.value` rather than a composed parameter, so when it is called from the
 * permission callback it reflects the server and context current at that moment. It returns null
 * when there is no server or when `PhoneBrowserTrust.fingerprint` returns null. The resulting
 * target is compared with `==` against the one saved at launch.
 */
private fun currentTarget(model: AppViewModel): BrowserPermissionTarget? {
    val state = model.state.value
    val server = state.server ?: return null
    val fingerprint = PhoneBrowserTrust.fingerprint(server) ?: return null
    return BrowserPermissionTarget(server.id, fingerprint, state.contextId)
}
