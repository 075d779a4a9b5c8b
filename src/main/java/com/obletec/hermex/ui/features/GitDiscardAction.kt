/*
 * Click handler that makes no server call itself. It queues a confirmation titled for discarding
 * one file, carrying the revert route, the root path and the file name.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class GitDiscardAction(
  private val name: String,
  private val root: MutableState<String>,
  private val confirm: MutableState<Pair<String, JSONObject>?>,
) : () -> Unit {
  override fun invoke() {
    setConfirm(
      confirmState = confirm,
      value = "Discard file changes" to body(
        "route" to "/api/git/review/revert",
        "path" to readRoot(root),
        "file" to name,
      ),
    )
  }
}
