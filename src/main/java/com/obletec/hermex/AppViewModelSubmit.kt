/*
 * Clears the saved drafts under both the old and submitted keys for the client's server.
 */
package com.obletec.hermex

import com.obletec.hermex.data.HermesClient

internal fun AppViewModel.clearDrafts(api: HermesClient, oldKey: String, submittedKey: String) {
    store.saveDraft(api.server.id, oldKey, "")
    store.saveDraft(api.server.id, submittedKey, "")
}
