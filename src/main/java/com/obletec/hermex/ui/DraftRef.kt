/*
 * Forwards each text value to AppViewModel.draft as a one-argument function object.
 */
package com.obletec.hermex.ui

import com.obletec.hermex.AppViewModel

private class DraftRef(private val vm: AppViewModel) : (String) -> Unit {
    override fun invoke(text: String) = vm.draft(text)
}
