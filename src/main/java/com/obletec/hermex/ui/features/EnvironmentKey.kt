package com.obletec.hermex.ui.features

/** An environment-variable key and its display details. */
data class EnvironmentKey(
  val name: String,
  val title: String,
  val category: String,
  val description: String,
  val isSet: Boolean,
  val preview: String,
  val advanced: Boolean,
)
