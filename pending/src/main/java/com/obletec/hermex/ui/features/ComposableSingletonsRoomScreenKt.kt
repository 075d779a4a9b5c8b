package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Stateless composable lambdas shared by the room screen.
internal object `ComposableSingletons$RoomScreenKt` {
    /**
     * An icon-only control needs a contentDescription so screen readers can announce the action.
     */
    internal val `lambda$_1206108237`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.MoreVert,
            contentDescription = "Group actions"
        )
    }

    internal val `lambda$_1730832490`: @Composable () -> Unit = {
        Text(text = "Rename group")
    }

    /**
     * The error color sets the destructive option apart from Rename group.
     */
    internal val `lambda$2079543181`: @Composable () -> Unit = {
        Text(
            text = "Disband group",
            color = MaterialTheme.colorScheme.error
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
     */
    internal val `lambda$1324280172`: @Composable LazyItemScope.() -> Unit = {
        FeatureLoading()
    }

    /**
     * The copy tells the user that history stays readable even though sending and managing are
     * unavailable here.
     */
    internal val `lambda$_70797836`: @Composable LazyItemScope.() -> Unit = {
        FeatureEmpty(
            "This group belongs to another gateway",
            "History remains readable. Connect through the group's owning gateway to send or manage it."
        )
    }

    internal val `lambda$1130343507`: @Composable LazyItemScope.() -> Unit = {
        FeatureEmpty(
            "This group is read only",
            "The host did not confirm the group's owning gateway. History remains readable."
        )
    }

    internal val `lambda$_1963482446`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Showing the latest loaded group history.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    internal val `lambda$_762341103`: @Composable LazyItemScope.() -> Unit = {
        FeatureEmpty(
            "No messages",
            "Mention a bot by its handle, or use @all to bring everyone in."
        )
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, which lay out their
     * children in a row.
     */
    internal val `lambda$593099505`: @Composable RowScope.() -> Unit = {
        Text(text = "Retry bot")
    }

    internal val `lambda$438800240`: @Composable LazyItemScope.() -> Unit = {
        StatusPill("Your bots are working")
    }

    internal val `lambda$1955197162`: @Composable RowScope.() -> Unit = {
        Text(text = "Retry")
    }

    internal val `lambda$_859529453`: @Composable RowScope.() -> Unit = {
        Text(text = "Discard retry")
    }

    internal val `lambda$_1031136813`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$567642217`: @Composable () -> Unit = {
        Text(text = "Message your bots\u2026")
    }

    /**
     * The error tint marks Stop apart from the Send icon that uses the default tint.
     */
    internal val `lambda$2104487050`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Stop,
            contentDescription = "Stop group work",
            tint = MaterialTheme.colorScheme.error
        )
    }

    internal val `lambda$_1375520158`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.Send,
            contentDescription = "Send"
        )
    }

    internal val `lambda$_302997615`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }

    internal val `lambda$1389056876`: @Composable () -> Unit = {
        Text(text = "Rename group")
    }

    internal val `lambda$1199056827`: @Composable () -> Unit = {
        Text(text = "Name")
    }
}
