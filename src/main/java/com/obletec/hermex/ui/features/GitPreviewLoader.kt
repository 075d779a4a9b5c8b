/*
 * Loads the diff for one file and publishes it as a preview pair of file name and diff text. A
 * scope value of "branch" picks the review diff route with scope=branch, and any other value picks
 * the file-diff route. Errors go to the error state, and busy is cleared in every case.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient

class GitPreviewLoader(
  private val client: HermesClient,
  private val name: String,
  private val busy: MutableState<Boolean>,
  private val scopeName: MutableState<String>,
  private val root: MutableState<String>,
  private val preview: MutableState<Pair<String, String>?>,
  private val error: MutableState<String?>,
) {
  suspend fun load() {
    setBusy(busy, true)
    try {
      val route = if (readScope(scopeName) == "branch") "/api/git/review/diff" else "/api/git/file-diff"
      val query = mapOf("path" to readRoot(root), "file" to name) + if (readScope(scopeName) == "branch") mapOf("scope" to "branch") else emptyMap()
      val response = json(client.request("GET", route, query))
      setPreview(preview, name to text(response, "diff", "No diff available."))
    } catch (e: Exception) {
      setError(error, failure(e))
    } finally {
      setBusy(busy, false)
    }
  }
}
