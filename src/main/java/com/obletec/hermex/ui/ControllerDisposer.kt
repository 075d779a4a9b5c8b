/*
 * Closes the VoiceController when the DisposableEffect that returned this object leaves
 * composition or restarts with new keys.
 */
package com.obletec.hermex.ui

import androidx.compose.runtime.DisposableEffectResult

import com.obletec.hermex.voice.VoiceController

internal class ControllerDisposer(private val controller: VoiceController) : DisposableEffectResult {
    override fun dispose() = controller.close()
}
