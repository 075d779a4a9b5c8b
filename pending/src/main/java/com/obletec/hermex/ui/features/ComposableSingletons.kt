package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda captures no state, so one shared instance per slot is enough. Passing the same
 * instance on every recomposition keeps the slot argument equal, which lets Compose skip that
 * content.
 */
internal object `ComposableSingletons$BotsScreenKt` {
    val lambda1722956087: @Composable () -> Unit = {
        Text(text = "Display name")
    }
    val lambda444022230: @Composable () -> Unit = {
        Text(text = "Search bots")
    }
    /**
     * The LazyItemScope receiver means this can only be used as lazy list item content.
     */
    val lambda1760716649: @Composable LazyItemScope.() -> Unit = {
        FeatureLoading()
    }
    val lambda2013717992: @Composable () -> Unit = {
        Text(text = "Role")
    }
    val lambda1905555872: @Composable () -> Unit = {
        Icon(Icons.Rounded.Add, "Create bot")
    }
    val lambda543421344: @Composable () -> Unit = {
        Text(text = "Create a bot")
    }
    val lambda1804046426: @Composable () -> Unit = {
        Text(text = "Show hidden")
    }
    val lambda395478993: @Composable () -> Unit = {
        Text(text = "Instructions / Soul")
    }
    /**
     * The RowScope receiver matches slots that lay out their content in a row, such as button
     * content.
     */
    val lambda1957600095: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    val lambda966271522: @Composable RowScope.() -> Unit = {
        Text(text = "Move")
    }
    val lambda2048877042: @Composable LazyItemScope.() -> Unit = {
        FeatureEmpty("No bots found", "Create a bot or try another search.")
    }
    val lambda724362756: @Composable RowScope.() -> Unit = {
        Text(text = "Section")
    }
    val lambda479197796: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
    val lambda888600634: @Composable () -> Unit = {
        Text(text = "Section name")
    }
    val lambda407826975: @Composable RowScope.() -> Unit = {
        Text(text = "Chat")
    }
    /**
     * The error color is read from the theme during composition, so it follows theme changes.
     */
    val lambda2122063254: @Composable RowScope.() -> Unit = {
        Text(text = "Delete", color = MaterialTheme.colorScheme.error)
    }
    val lambda2138455567: @Composable () -> Unit = {
        Text(text = "Name")
    }
    val lambda1707512713: @Composable () -> Unit = {
        Text(text = "Move to section")
    }
    val lambda1015178519: @Composable () -> Unit = {
        Text(text = "Instructions (optional)")
    }
    val lambda1867757586: @Composable () -> Unit = {
        Text(text = "Role")
    }
}
