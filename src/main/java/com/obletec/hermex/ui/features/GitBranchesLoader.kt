/*
 * Fetches the branch list for the current root path and stores it in shared Compose state. load
 * sets busy, reads the branches array from the JSON reply, and saves the names. Any exception is
 * recorded in the error state, and busy is cleared in every case.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import org.json.JSONObject

class GitBranchesLoader(
  private val client: HermesClient,
  private val busy: MutableState<Boolean>,
  private val root: MutableState<String>,
  private val branches: MutableState<List<String>>,
  private val error: MutableState<String?>,
) {
  suspend fun load() {
    setBusy(busy, true)
    try {
      val array = json(client.request("GET", "/api/git/branches", mapOf("path" to readRoot(root)))).optJSONArray("branches")
      // Entries are either plain branch names or objects carrying a "name" field.
      val loaded = if (array != null) (0 until array.length()).mapNotNull { index -> val value = array.opt(index); if (value is String) value else if (value is JSONObject) text(value, "name").ifBlank { null } else null } else emptyList()
      // If the reply has no branches array, the list saved here is empty.
      setBranches(branches, loaded)
    } catch (e: Exception) {
      setError(error, failure(e))
    } finally {
      setBusy(busy, false)
    }
  }
}
