package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.Session

internal suspend fun AppViewModel.forkAndOpen(client: HermesClient, session: Session) {
    // The fork call suspends, so the client can change before it returns.
    val forked = client.forkSession(session, null, null)
    // Only open the fork if the client was not replaced meanwhile.
    if (this.client === client) openSession(forked)
}
