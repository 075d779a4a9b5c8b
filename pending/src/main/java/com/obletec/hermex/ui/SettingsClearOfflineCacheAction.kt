package com.obletec.hermex.ui

import com.obletec.hermex.AppViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AppViewModel.clearOfflineCache used by the settings screen.
internal class SettingsClearOfflineCacheAction(receiver: Any) : FunctionReferenceImpl(0, receiver, AppViewModel::class.java, "clearOfflineCache", "clearOfflineCache()V", 0), Function0<Unit> by (receiver as AppViewModel)::clearOfflineCache
