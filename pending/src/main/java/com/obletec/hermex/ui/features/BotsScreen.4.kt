package com.obletec.hermex.ui.features

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.obletec.hermex.data.HermesClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.UUID



@Composable
private fun manageClearButton(selected: MutableState<JSONObject?>) {
    TextButton(onClick = { setManageSelected(selected, null) }) { Text(L.manageClear) }
}
