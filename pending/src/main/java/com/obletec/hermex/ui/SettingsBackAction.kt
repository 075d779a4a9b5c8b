package com.obletec.hermex.ui

import com.obletec.hermex.AppViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AppViewModel.back used by the settings screen.
internal class SettingsBackAction(receiver: Any) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "back", "back()V", 0), Function0<Unit> by (receiver as AppViewModel)::back
