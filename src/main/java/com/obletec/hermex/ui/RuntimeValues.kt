package com.obletec.hermex.ui

// Provider/runtime settings.
data class RuntimeValues(
    val model: String = "",
    val effort: String? = null,
    val effortWire: String = "",
    val effortOptions: List<String> = emptyList(),
    val fast: Boolean? = null,
    val yolo: Boolean? = null,
    val approvalMode: String = "",
)
