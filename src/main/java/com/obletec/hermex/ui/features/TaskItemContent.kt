/*
 * Renders one job in a lazy list as a card that opens the job's editor when tapped. It works out
 * whether the job is enabled and running, then passes both to TaskCardContent along with the
 * shared busy, refresh, error, confirmation and history holders.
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

@Composable
internal fun LazyItemScope.TaskItemContent(
    index: Int,
    items: List<JSONObject>,
    editor: MutableState<JSONObject?>,
    profile: String,
    coroutineScope: CoroutineScope,
    client: HermesClient,
    busy: MutableState<Boolean>,
    refresh: MutableIntState,
    error: MutableState<String?>,
    confirmation: MutableState<CronConfirmation?>,
    history: MutableState<JSONObject?>,
) {
    // An index outside items throws here.
    val job = items[index]
    // A job without an enabled field is given true as the fallback.
    val enabled = job.flag("enabled", true)
    // A job counts as running when its latest execution is running or claimed, or when a
    // fire_claim object is present.
    val running = job.optJSONObject("latest_execution")?.text("status") in listOf("running", "claimed") || job.optJSONObject("fire_claim") != null
    FeatureCard(
        onClick = remember(job) { OpenEditor(job, editor) },
    ) {
        TaskCardContent(job, profile, running, enabled, coroutineScope, client, busy, refresh, error, confirmation, history)(this)
    }
}
