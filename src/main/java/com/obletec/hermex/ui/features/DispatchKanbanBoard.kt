/*
 * Posts a dispatch request for the selected board to the host and turns the reply into a titled
 * summary for the UI, reporting only through Compose state holders that the caller owns. busy is
 * raised before the call and cleared in the finally block, so it drops even when the request or
 * parsing throws. error is cleared first and set only on failure. On success, result gets a title
 * and summary, and refresh is incremented.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.obletec.hermex.data.HermesClient

import org.json.JSONArray
import org.json.JSONObject

import kotlin.Pair

internal suspend fun dispatchKanbanBoard(
    client: HermesClient,
    base: String,
    dryRun: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    board: MutableState<String?>,
    result: MutableState<Pair<String, String>?>,
    refresh: MutableIntState
) {
    busy.value = true
    // Clearing error first keeps a message from an earlier attempt from showing beside a new
    // result.
    error.value = null
    try {
        try {
            // board falls back to an empty string when none is selected, dry_run is sent as "true"
            // or "false", and max is fixed at 8.
            val response = client.request(
                "POST",
                base + "/dispatch",
                mapOf<String, String>(
                    "board" to board.value.orEmpty(),
                    "dry_run" to dryRun.toString(),
                    "max" to "8"
                ),
                JSONObject()
            )
            val json = json(response)
            // One "key: count" line per outcome the host reported
            val summary =
                listOf(
                    "spawned",
                    "promoted",
                    "reclaimed",
                    "skipped_unassigned",
                    "skipped_nonspawnable",
                    "auto_blocked",
                    "timed_out",
                    "crashed"
                )
                    .map { key ->
                        when (val value = json.opt(key)) {
                            is JSONArray -> key + ": " + value.length()
                            is Number -> key + ": " + value
                            else -> null
                        }
                    }
                    .filterNotNull()
                    .joinToString("\n")
            // Arrays are counted by length and other value types are dropped. For example,
            // {"spawned":[a,b],"crashed":0} gives "spawned: 2" and "crashed: 0". If no key
            // matched, the fallback message is used.
            result.value = "Dispatch result" to summary.ifBlank {
                "The host completed the request. Refresh the Board to inspect the current Card states."
            }
            // Incrementing the counter gives every successful dispatch a new value, so repeated
            // dispatches still register as changes.
            refresh.intValue = refresh.intValue + 1
        } catch (e: Exception) {
            // Any Exception from the request or from parsing ends here, and result and refresh
            // keep their earlier values.
            error.value = failure(e)
        }
    } finally {
        busy.value = false
    }
}
