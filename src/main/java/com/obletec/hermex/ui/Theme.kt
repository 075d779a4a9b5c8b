/*
 * Picks one of two fixed Material colour schemes and wraps the app content in MaterialTheme with
 * it, following the stored appearance string and falling back to the dark scheme.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colour roles not set here keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFA8F0CA),
    onPrimary = Color(0xFF0C2A1C),
    primaryContainer = Color(0xFF1F4A36),
    onPrimaryContainer = Color(0xFFC9F7DE),
    tertiary = Color(0xFFC5B9F5),
    background = Color(0xFF101412),
    surface = Color(0xFF101412),
)

/**
 * Colour roles not set here keep the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF276D4D),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFC9F7DE),
    onPrimaryContainer = Color(0xFF0C2A1C),
    tertiary = Color(0xFF6750A2),
    background = Color(0xFFF7FAF8),
    surface = Color(0xFFF7FAF8),
)

/** The app's theme: appearance is "dark", "light" or "system", as the settings store it. */
@Composable
fun HermexTheme(appearance: String, content: @Composable () -> Unit) {
    // Only "light" and "system" are matched; "dark" and any unknown or empty value end up dark.
    val dark = when (appearance) {
        "light" -> false
        "system" -> isSystemInDarkTheme()
        else -> true
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
