/*
 * Click handler that starts a diff preview for one file. It returns at once while busy is set.
 * Otherwise it launches a GitPreviewLoader in the given scope and hands over the shared state the
 * loader fills.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class GitPreviewAction(
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val client: HermesClient,
  private val name: String,
  private val scopeName: MutableState<String>,
  private val root: MutableState<String>,
  private val preview: MutableState<Pair<String, String>?>,
  private val error: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    // Busy is only read here; the loader sets it.
    if (readBusy(busy)) return
    scope.launch {
      GitPreviewLoader(
        client = client,
        name = name,
        busy = busy,
        scopeName = scopeName,
        root = root,
        preview = preview,
        error = error,
      ).load()
    }
  }
}
