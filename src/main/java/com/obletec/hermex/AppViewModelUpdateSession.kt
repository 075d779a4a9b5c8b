package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.Session

/**
 * The reload runs only after the update returns, and a throw skips it.
 */
internal suspend fun AppViewModel.updateSessionAndRefresh(client: HermesClient, session: Session, field: String, value: Any) {
    client.updateSession(session, field, value)
    reloadWorkspace()
}
