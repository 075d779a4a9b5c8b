@file:Suppress("ktlint:standard:filename", "ktlint:standard:function-naming")

package com.obletec.hermex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the privacy policy dialog.
internal object `ComposableSingletons$PrivacyPolicyDialogKt` {
    internal val `lambda$232913351`: @Composable () -> Unit =
        {
            Text(text = "Privacy policy")
        }

    /**
     * The RowScope receiver means this can only be called inside a Row-scoped slot.
     */
    internal val `lambda$_1978003648`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Done")
        }

    /**
     * The colour comes from MaterialTheme when composed, so it follows whatever theme is in scope
     * at the call site.
     */
    internal val `lambda$_250858686`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "Open online",
                color = MaterialTheme.colorScheme.primary,
            )
        }
}
