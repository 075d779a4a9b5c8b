/*
 * Picks a sound as the request list changes: a question cue the first time each unanswered item is
 * seen, otherwise one interaction cue until reset.
 */
package com.obletec.hermex.browser

import org.json.JSONObject

internal class BrowserSoundPolicy {
    private var started = false
    private val announced = linkedSetOf<String>()

    fun next(requests: List<JSONObject>): BrowserSoundCue? {
        // The key comes from the first request that yields one: for clarify, its id plus the id of
        // its first unlocked question, skipped if all are locked; for other methods, the plain id.
        val unlocked = requests.firstNotNullOfOrNull { request ->
            val id = request.optString("id")
            when {
                id.isBlank() -> null
                request.optString("method") == "clarify" ->
                    BrowserOverlayRequests.questions(request)
                        .firstOrNull { !it.isLocked }
                        ?.let { question -> "$id:${question.id.orEmpty()}" }
                else -> id
            }
        }
        return when {
            // add returns false for a key already heard, so each key, e.g. "r1:q2", cues QUESTION
            // only once.
            unlocked != null && announced.add(unlocked) -> {
                started = true
                BrowserSoundCue.QUESTION
            }
            !started -> {
                started = true
                BrowserSoundCue.INTERACTION
            }
            else -> null
        }
    }

    fun reset() {
        started = false
        announced.clear()
    }
}
