/*
 * Lists the two cues that BrowserSoundPolicy.next can return.
 */
package com.obletec.hermex.browser

internal enum class BrowserSoundCue {
    INTERACTION,
    QUESTION,
}
