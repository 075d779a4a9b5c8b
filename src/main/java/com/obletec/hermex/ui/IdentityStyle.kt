/*
 * Holds the accent color, tinted container color and corner shape chosen for one identity.
 */
package com.obletec.hermex.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color

internal data class IdentityStyle(
    val accent: Color,
    val container: Color,
    val shape: RoundedCornerShape,
)
