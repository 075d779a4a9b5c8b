/*
 * Deletes a session through the client, goes back if it is the open one, then refreshes.
 */
package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import com.obletec.hermex.data.Session

internal suspend fun AppViewModel.removeSession(client: HermesClient, session: Session) {
    client.deleteSession(session)
    if (mutable.value.session?.id == session.id) back()
    refresh()
}
