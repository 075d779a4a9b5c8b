/*
 * Sends a commit request for the root path with the trimmed message and push disabled, keeps busy
 * set for its duration, and stores any exception as the error text.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.obletec.hermex.data.HermesClient

import kotlin.text.trim

import org.json.JSONObject

internal suspend fun commitReview(
    client: HermesClient,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    root: MutableState<String>,
    message: MutableState<String>,
    commit: MutableState<Boolean>,
    refresh: MutableIntState,
) {
    busy.value = true
    error.value = null
    try {
        client.request(
            "POST",
            "/api/git/review/commit",
            body = body("path" to root.value, "message" to message.value.trim(), "push" to false),
        )
        // Reset and refresh happen only when the request returns without throwing, so a failure
        // keeps the typed message.
        commit.value = false
        message.value = ""
        refresh.intValue++
    } catch (e: Exception) {
        error.value = failure(e)
    } finally {
        busy.value = false
    }
}
