/*
 * Fetches the stored draft for a server and key, possibly null.
 */
package com.obletec.hermex

internal suspend fun AppViewModel.loadDraftText(server: String, key: String): String? = store.draft(server, key)
