package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stateless composable content shared by the room message view.
object ComposableSingletonsRoomMessageView {

    /**
     * The RowScope receiver fits row-based content slots, and labelSmall keeps this action text
     * compact.
     */
    internal val replyInThreadLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Reply in thread",
            style = MaterialTheme.typography.labelSmall
        )
    }
}
