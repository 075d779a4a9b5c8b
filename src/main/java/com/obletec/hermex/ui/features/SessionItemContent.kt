/*
 * Renders the session at a lazy-list index as a card, which is clickable only when an open handler
 * exists.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obletec.hermex.data.Session

internal class SessionItemContent(
    private val items: List<Session>,
    private val onOpenSession: ((Session) -> Unit)?,
) : LazyItemContent {
    @Composable
    override operator fun invoke(scope: LazyItemScope, i: Int) {
        val session = items[i]
        // Card is only clickable when a session handler is provided
        val onClick = onOpenSession?.let { open -> remember(open, session) { OpenSessionAction(open, session) } }
        // When no handler was given, onClick is null and goes to FeatureCard as is.
        FeatureCard(onClick = onClick) { SessionCardContent(session) }
    }
}
