package com.obletec.hermex.system

import android.net.Uri

/** Text and content URIs shared into the app; empty when the intent shared nothing. */
data class SharedContent(
    val text: String = "",
    val uris: List<Uri> = emptyList(),
)
