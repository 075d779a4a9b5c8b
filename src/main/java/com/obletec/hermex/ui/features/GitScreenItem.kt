/*
 * Renders one file entry of a git listing as a clickable card inside a lazy list. For each index
 * it reads that file's JSON object and looks up the current status entry with the same path to
 * choose the staged flag. It then builds a preview action that is remembered per path. The shared
 * mutable states are passed on, so previews, confirmations, errors and refreshes all update the
 * same screen state.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class GitScreenItem(
    private val items: List<*>,
    private val coroutine: CoroutineScope,
    private val client: HermesClient,
    private val rootState: MutableState<String>,
    private val statusState: MutableState<JSONObject?>,
    private val busyState: MutableState<Boolean>,
    private val scopeNameState: MutableState<String>,
    private val previewState: MutableState<Pair<String, String>?>,
    private val errorState: MutableState<String?>,
    private val refreshState: MutableIntState,
    private val confirmState: MutableState<Pair<String, JSONObject>?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element must be a JSONObject, and index must lie within items.
        val item = (items as List<JSONObject>)[index]
        val path = item.text("path")
        val status = statusState.value
        // This is null when no status has loaded yet or when no status row has the same path.
        val statusEntry = status?.rows("files")?.firstOrNull { it.text("path") == path }
        // The latest status entry for this path decides the staged flag; the item itself is the fallback.
        val staged = if (statusEntry != null) statusEntry.flag("staged") else item.flag("staged")
        // Only these four values are remember keys, so a change in the other states passed here
        // does not rebuild the action.
        val onAction = remember(coroutine, client, rootState, path) {
            GitPreviewAction(
                coroutine, busyState, client, path, scopeNameState,
                rootState, previewState, errorState,
            )
        }
        // A click on the card opens the preview, and the card content shows the staged flag chosen
        // above.
        FeatureCard(
            onClick = onAction,
            content = { GitFileCardContent(
                path,
                item,
                staged,
                scopeNameState,
                coroutine,
                client,
                rootState,
                busyState,
                errorState,
                refreshState,
                confirmState,
            ) },
        )
    }
}
