/*
 * Labels an approval choice: "once" shows Allow once, and any other value shows Deny.
 */
package com.obletec.hermex.ui.features

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.ChoiceLabel(choice: String) {
    Text(if (choice == "once") "Allow once" else "Deny")
}
