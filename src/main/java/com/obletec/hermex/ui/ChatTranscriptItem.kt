/*
 * Sealed root of the transcript rows; every row exposes a string id.
 */
package com.obletec.hermex.ui

sealed interface ChatTranscriptItem {
    val id: String
}
