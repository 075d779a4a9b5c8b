/*
 * Asks the store whether the phone browser is trusted for this server's install id.
 */
package com.obletec.hermex

import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerInfo

internal suspend fun AppViewModel.isPhoneTrusted(identified: ServerConfig, info: ServerInfo): Boolean =
    store.phoneBrowserTrusted(identified, info.installId)
