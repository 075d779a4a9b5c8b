/*
 * Wraps the client's suspending stop call in a private helper.
 */
package com.obletec.hermex

import com.obletec.hermex.data.HermesClient

private suspend fun stopClient(client: HermesClient) {
    client.stop()
}
