/*
 * Turns a seed into a repeatable accent color, faint container tint and corner shape, picking the
 * brighter palette when the theme background is dark.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

// Corner sizes are percentages of the shape size.
private val identityShapes =
    listOf(
        RoundedCornerShape(30),
        RoundedCornerShape(38, 20, 38, 20),
        RoundedCornerShape(50),
    )

@Composable
internal fun identityStyle(seed: String): IdentityStyle = identityStyle(seed.hashCode())

@Composable
internal fun identityStyle(seedHash: Int): IdentityStyle {
    // Luminance below 0.5 counts as a dark background.
    val emphasized = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // High bits are folded into low ones; e.g. seedHash 7 gives palette 7 % 6 = 1 and shape (7
    // ushr 8) % 3 = 0.
    val hash = seedHash xor (seedHash ushr 16)
    // Clearing the sign bit keeps the modulo result non-negative.
    val paletteIndex = hash and Int.MAX_VALUE
    val shapeIndex = (hash ushr 8) and Int.MAX_VALUE
    val accent =
        if (emphasized) {
            darkIdentityAccents
        } else {
            // Both palettes are indexed with the dark palette's size, so they must stay the same
            // length.
            lightIdentityAccents
        }[paletteIndex % darkIdentityAccents.size]
    return IdentityStyle(
        accent = accent,
        container = accent.copy(alpha = if (emphasized) 0.12f else 0.09f),
        shape = identityShapes[shapeIndex % identityShapes.size],
    )
}

private val darkIdentityAccents =
    listOf(
        Color(0xFFA8F0CA),
        Color(0xFFF4AE93),
        Color(0xFFC5B9F5),
        Color(0xFF92D0ED),
        Color(0xFFE8CE86),
        Color(0xFFEBACCB),
    )

private val lightIdentityAccents =
    listOf(
        Color(0xFF276D4D),
        Color(0xFF984B2E),
        Color(0xFF6750A2),
        Color(0xFF246A8A),
        Color(0xFF806319),
        Color(0xFF934568),
    )
