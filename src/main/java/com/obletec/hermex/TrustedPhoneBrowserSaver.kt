/*
 * Saves the server list and marks the phone browser trusted for one server, but only if neither
 * its trust revision nor the configuration revision has changed since the caller captured them.
 */
package com.obletec.hermex

import com.obletec.hermex.data.ServerConfig
import com.obletec.hermex.data.ServerInfo

internal class TrustedPhoneBrowserSaver(
    private val model: AppViewModel,
    private val revision: Int,
    private val server: ServerConfig,
    private val configurationRevision: Int,
    private val snapshot: AppState,
    private val info: ServerInfo
) {
    /**
     * The check and both store writes happen while holding configurationLock, and a missing entry
     * or any mismatch returns false without writing.
     */
    fun save(): Boolean = synchronized(model.configurationLock) {
        val current = model.trustRevisions[server.id]
        if (current == null || revision != current || configurationRevision != model.configurationRevision) {
            false
        } else {
            model.store.saveServers(snapshot.servers, server.id)
            model.store.setPhoneBrowserTrusted(server, info.installId, true)
        }
    }
}
