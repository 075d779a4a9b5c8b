package com.obletec.hermex.ui.features

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * Stores only the room's id as the current selection.
 */
private class RoomSelectAction(
    private val room: JSONObject,
    private val selected: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = room.text("room_id")
    }
}
