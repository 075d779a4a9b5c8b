package com.obletec.hermex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed composable content used by the main screen's dialog, top bar and buttons.
internal val gotItButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Got it")
}

internal val appTitleContent: @Composable () -> Unit = {
    Text(text = "SommoHermes")
}

/**
 * Accessibility services read the content description aloud for this icon.
 */
internal val backIconContent: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back")
}

/**
 * The RowScope receiver lets this lambda fill a button's content slot.
 */
internal val addServerButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Add server")
}
