@file:Suppress("ktlint:standard:filename", "ktlint:standard:function-naming")

package com.obletec.hermex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the report response dialog.
internal object `ComposableSingletons$ReportResponseDialogKt` {
    internal val `lambda$1833943577`: @Composable () -> Unit =
        {
            Text(text = "Report response")
        }

    internal val `lambda$1579196351`: @Composable () -> Unit =
        {
            Text(text = "Response or excerpt")
        }

    /**
     * RowScope receivers limit these labels to Row-scoped slots. The receiver-less lambdas fit any
     * composable slot.
     */
    internal val `lambda$610709054`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Cancel")
        }

    /**
     * This icon is described for accessibility. Its tint is read from the theme in scope when
     * composed.
     */
    internal val `lambda$_905481183`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Rounded.MoreHoriz,
                contentDescription = "Response actions",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    /**
     * A null contentDescription makes screen readers skip this icon, so its meaning must come from
     * the surrounding text.
     */
    internal val `lambda$_1069939210`: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Rounded.Flag,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
        }

    internal val `lambda$1151138560`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Done")
        }
}
