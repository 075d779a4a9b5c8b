package com.obletec.hermex.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

private suspend fun chatScreenFollowOutput(
    followOutput: Boolean,
    list: LazyListState,
    state: MutableState<Boolean>,
) {
    // Keeps following the output only while the last item is visible.
    if (followOutput && list.layoutInfo.totalItemsCount > 0) {
        val lastVisibleIndex = list.layoutInfo.visibleItemsInfo.lastOrNull()?.index
        // With nothing visible the index is null and following turns off. With 10 items, only
        // index 9 keeps it on.
        state.value = lastVisibleIndex == list.layoutInfo.totalItemsCount - 1
    }
}
