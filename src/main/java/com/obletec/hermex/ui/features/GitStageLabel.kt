/*
 * Button label paired with GitStageAction: it shows Unstage for a staged file and Stage otherwise.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.GitStageLabel(
  staged: Boolean,
) {
    Text(
      text = if (staged) "Unstage" else "Stage",
    )
}
