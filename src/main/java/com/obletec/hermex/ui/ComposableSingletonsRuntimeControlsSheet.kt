package com.obletec.hermex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds the shared composable lambda instances used by the runtime controls sheet,
 * so the same instance is reused across recompositions.
 */
@Suppress("ktlint:standard:function-naming")
object `ComposableSingletons$RuntimeControlsSheetKt` {
    /**
     * Screen readers announce this description, since the close control shows only an icon.
     */
    internal val `lambda$817012670`: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Close,
            contentDescription = "Close runtime controls",
        )
    }

    /**
     * The RowScope receiver lets these be passed straight into button content slots.
     */
    internal val `lambda$1627978458`: @Composable RowScope.() -> Unit = { Text("Refresh controls") }

    internal val `lambda$778258030`: @Composable RowScope.() -> Unit = { Text("Enable auto-approval") }

    internal val `lambda$1759212844`: @Composable RowScope.() -> Unit = { Text("Cancel") }

    internal val `lambda$-1757893241`: @Composable () -> Unit = { Text("Auto-approve commands?") }

    /**
     * This names Runtime controls as where auto-approval is turned off, so keep it matching that
     * screen's title.
     */
    internal val `lambda$880067814`: @Composable () -> Unit =
        {
            Text(
                "Dangerous commands in this session can run without asking for " +
                    "confirmation. You can turn this off again in Runtime controls.",
            )
        }
}
