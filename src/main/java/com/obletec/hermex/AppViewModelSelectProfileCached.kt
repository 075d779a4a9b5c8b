/*
 * Reads the sessions:<profile> cache entry for this server on the IO dispatcher and returns it as
 * is, null included.
 */
package com.obletec.hermex

import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppViewModel.selectProfileCached(api: HermesClient, profile: String): String? = withContext(Dispatchers.IO) {
    store.cache(api.server.id, "sessions:$profile")
}
