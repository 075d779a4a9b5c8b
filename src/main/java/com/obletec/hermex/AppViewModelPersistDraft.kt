/*
 * Saves draft text under a server and key, the pair loadDraftText reads.
 */
package com.obletec.hermex

internal suspend fun AppViewModel.persistDraft(server: String, key: String, text: String) = store.saveDraft(server, key, text)
