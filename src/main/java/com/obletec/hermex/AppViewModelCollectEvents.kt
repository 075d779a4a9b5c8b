/*
 * Passes every event from the client's flow to receive, in order.
 */
package com.obletec.hermex

import com.obletec.hermex.data.HermesClient

internal suspend fun AppViewModel.collectEvents(api: HermesClient) {
    api.events.collect { event ->
        receive(event, api)
    }
}
