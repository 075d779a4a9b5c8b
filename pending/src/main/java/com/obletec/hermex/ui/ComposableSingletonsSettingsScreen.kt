package com.obletec.hermex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lambdas kept in top-level vals are one instance for the whole process, so passing them as slot
 * content never hands the screen a new lambda on recomposition.
 */
internal val settingsTitle: @Composable () -> Unit = { Text("Settings") }

/**
 * The back icon is the only content of its button, so this description is the only label
 * accessibility services get.
 */
internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back") }

// App mark next to the app name and build label
internal val appHeader: @Composable LazyItemScope.() -> Unit = { Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { HermexMark(Modifier.size(28.dp)); Column(modifier = Modifier.padding(start = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { Text("SommoHermes", style = MaterialTheme.typography.titleMedium); Text("Android · 0.1.4-assistant.1", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) } } }

/**
 * The LazyItemScope receiver lets this be passed directly as a list item's content.
 */
internal val connectionsEyebrow: @Composable LazyItemScope.() -> Unit = { Eyebrow("CONNECTIONS") }

/**
 * The icon has no contentDescription because the "Add a server" text in the same button already
 * names the action. A description would be read twice.
 */
internal val addServerButtonContent: @Composable RowScope.() -> Unit = { Icon(Icons.Rounded.Add, contentDescription = null); Spacer(Modifier.width(8.dp)); Text("Add a server") }

internal val makeItYoursEyebrow: @Composable LazyItemScope.() -> Unit = { Eyebrow("MAKE IT YOURS") }

internal val agentWorkspaceEyebrow: @Composable LazyItemScope.() -> Unit = { Eyebrow("AGENT & WORKSPACE") }

/**
 * Error colour marks Remove as the destructive choice beside Cancel.
 */
internal val removeButtonContent: @Composable RowScope.() -> Unit = { Text("Remove", color = MaterialTheme.colorScheme.error) }

internal val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Cancel") }

internal val removeServerText: @Composable () -> Unit = { Text("This removes the saved sign-in, drafts and offline data for this server from this phone. Your server\u2019s sessions stay on the host.") }

internal val doneButtonContent: @Composable RowScope.() -> Unit = { Text("Done") }

internal val licensesTitle: @Composable () -> Unit = { Text("Open source licenses") }

internal val licensesText: @Composable () -> Unit = { Text("SommoHermes for Android\nBased on Hermex / HermeSommo\nCopyright \u00a9 2026 Alex Example\nMIT License\n\nAndroidX & Jetpack Compose \u2014 Apache 2.0\nKotlin & Coroutines \u2014 Apache 2.0\nOkHttp & Okio \u2014 Apache 2.0\nCommonMark \u2014 BSD 2-Clause\n\nFull license terms are included in the source repository.") }
