/*
 * Passes each incoming JSON message to the view model and drops messages from any client the model
 * has since replaced.
 */
package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class ClientMessageCollector(
    private val model: AppViewModel,
    private val api: HermesClient
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        if (model.client === api) model.receive(value, api)
    }
}
