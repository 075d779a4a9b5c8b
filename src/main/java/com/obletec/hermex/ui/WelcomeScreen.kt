/*
 * Shows the app's entry screen: a brand row, a one-line description and three actions stacked and
 * vertically centred. The connect and demo buttons only call the callbacks the caller supplies, so
 * navigation stays outside this screen. Whether the privacy dialog is open is the only state the
 * screen keeps itself.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun WelcomeScreen(onConnect: () -> Unit, onExplore: () -> Unit) {
    // Remembered so the flag survives recomposition, but it resets to closed whenever this screen
    // leaves composition.
    var showPrivacy by remember { mutableStateOf(false) }

    // safeDrawingPadding runs before the 24dp padding, so the margin is added inside the
    // system-bar and cutout insets rather than overlapping them.
    Column(
        Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            HermexMark(Modifier.size(30.dp))
            Text("SommoHermes", Modifier.padding(start = 12.dp), style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(16.dp))
        Text(
            "Connect to a Hermes or hermes-webui server.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(24.dp))
        Button(
            onClick = onConnect,
            shape = MaterialTheme.shapes.small,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
        ) { Text("Connect to a server") }
        TextButton(onClick = onExplore) { Text("Explore demo (no server)") }
        // Sets the flag that opens the dialog below.
        TextButton(onClick = { showPrivacy = true }) { Text("Privacy Policy") }
    }

    // Drawn after the Column only while the flag is true; the dialog's dismiss callback clears it,
    // which removes the dialog on the next recomposition.
    if (showPrivacy) {
        PrivacyPolicyDialog(onDismiss = { showPrivacy = false })
    }
}
