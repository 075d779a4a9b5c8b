/*
 * Switches profile and runs ensureActiveContext before setting the destination; if either throws,
 * destination and error stay unchanged.
 */
package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.navigate(
    client: HermesClient,
    profile: String,
    generation: Int,
    destination: Destination,
) {
    client.switchProfile(profile)
    ensureActiveContext(client, generation)
    mutable.update { it.copy(destination = destination, error = null) }
}
