/*
 * Clears the held value text when the owning DisposableEffect is disposed or restarted.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ValueResetEffect(
    private val valueState: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        valueState.value = ""
    }
}
