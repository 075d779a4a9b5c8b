/*
 * Click handler that moves one file between staged and unstaged. When staged is true it picks the
 * unstage route, and when false the stage route. It passes the route, root path and file name to
 * gitWrite along with the shared busy, error and refresh state.
 */
package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope

class GitStageAction(
  private val staged: Boolean,
  private val name: String,
  private val root: MutableState<String>,
  private val scope: CoroutineScope,
  private val client: HermesClient,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val refresh: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    gitWrite(
      scope = scope,
      client = client,
      busy = busy,
      error = error,
      refresh = refresh,
      route = if (staged) "/api/git/review/unstage" else "/api/git/review/stage",
      value = body("path" to readRoot(root), "file" to name),
    )
  }
}
