/*
 * Stores a new browser credential on the matching saved server and on the state's current server,
 * then persists the list with that server's id. Nothing happens once the model holds a different
 * client than the one given here.
 */
package com.obletec.hermex

import com.obletec.hermex.data.BrowserCredential
import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.ServerConfig
import kotlinx.coroutines.flow.update

internal class ConnectedServerUpdater(
    private val model: AppViewModel,
    private val api: HermesClient,
    private val server: ServerConfig,
    private val credential: BrowserCredential
) {
    fun run() {
        if (model.client !== api) return
        val updated = model.mutable.value.servers
            .map { if (it.id == server.id) it.copy(oauth = credential) else it }
        model.mutable.update {
            it.copy(
                servers = updated,
                server = it.server?.copy(oauth = credential)
            )
        }
        model.persistConfiguration(updated, server.id)
    }
}
